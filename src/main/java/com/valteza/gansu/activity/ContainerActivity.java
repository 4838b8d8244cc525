/*
 * Hosts one fragment under a shared title bar, with the fragment class, its arguments, the title,
 * the button visibility and an optional layout all taken from the launching intent. onCreate reads
 * those extras, sets up the bar and adds the fragment once. After that, title-bar clicks and the
 * back key are routed to the hosted fragment when it implements ClickLeftButton or
 * ClickRightButton, or is a NoticeWebFragment. Back falls back to finish() when the fragment takes
 * none of these. Touch dispatch also hides the soft keyboard when a touch starts outside the
 * focused EditText.
 */
package com.valteza.gansu.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.valteza.comm.test.activity.BaseFragmentActivity;
import com.valteza.gansu.R;
import com.valteza.gansu.fragment.NoticeWebFragment;

/**
 * 这是一个容器Activity
 *
 */
public class ContainerActivity extends BaseFragmentActivity implements View.OnClickListener {
    /**
     * 要加载的Fragment是否有left button
     */
    public static final String SHOW_BACK_BUTTON = "showBackBtn";
    /**
     * 要加载的Fragment是否有right button
     */
    public static final String SHOW_HOME_BUTTON = "showHomeBtn";

    /**
     * bundle数据的extra
     */
    public static final String BUNDLE_EXTRA_1 = "bundleExtra1";

    /**
     * 标题，当{@link #SHOW_TITLE_BAR}为true的时候有效
     */
    public static final String TITLE = "title";

    /**
     * 是否显示标题栏
     */
    public static final String SHOW_TITLE_BAR = "showTitleBar";

    /**
     * 上述数据包含的Fragment的class name
     */
    public static final String CLASS_NAME = "className";

    /**
     * 自定义的布局
     */
    public static final String LAYOUTID = "layoutId";

    // 有没有back按钮
    private boolean showBackBtn = true;
    // 有没有save按钮
    private boolean showSaveBtn = false;
    // 有没有标题栏
    private boolean showTitleBar = true;
    // 自定义的布局ID，默认为-1
    private int layoutId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each extra falls back to the field's current value, so an absent extra keeps the
        // defaults: back button shown, right buttons hidden, title bar shown, no custom layout.
        showBackBtn = getIntent().getBooleanExtra(SHOW_BACK_BUTTON, showBackBtn);
        showSaveBtn = getIntent().getBooleanExtra(SHOW_HOME_BUTTON, showSaveBtn);
        showTitleBar = getIntent().getBooleanExtra(SHOW_TITLE_BAR, showTitleBar);
        layoutId = getIntent().getIntExtra(LAYOUTID, layoutId);

        // Only a positive id selects a custom layout; the default -1 falls through to
        // activity_container. A custom layout must still contain every id looked up below, because
        // each lookup result is dereferenced without a null check.
        if (layoutId > 0) {
            setContentView(layoutId);
        } else {
            setContentView(R.layout.activity_container);
        }
        // create our manager instance after the content view is set
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        // enable status bar tint
        tintManager.setStatusBarTintEnabled(true);

        // The status bar is tinted with the same drawable as the title bar so the two read as one
        // strip.
        tintManager.setStatusBarTintDrawable(getResources().getDrawable(R.drawable.title_bar_bg));

        TextView titlebar_title = (TextView) findViewById(R.id.titlebar_title);
        titlebar_title.setText(getIntent().getStringExtra(TITLE));
        // Hiding the bar only changes its visibility; the title text and the click listeners are
        // still set on its children.
        findViewById(R.id.title_bar).setVisibility(showTitleBar ? View.VISIBLE : View.GONE);
        View titlebar_back = findViewById(R.id.titlebar_back);
        titlebar_back.setOnClickListener(this);
        findViewById(R.id.tv_back).setOnClickListener(this);
        findViewById(R.id.tv_rightbutton).setOnClickListener(this);
        findViewById(R.id.titlebar_rightbutton).setOnClickListener(this);
        // Only the image back button follows showBackBtn; tv_back keeps whatever visibility its
        // layout gives it, though it shares the same click handling.
        titlebar_back.setVisibility(showBackBtn ? View.VISIBLE : View.GONE);
        View tv_rightbutton = findViewById(R.id.tv_rightbutton);
        tv_rightbutton.setOnClickListener(this);
        // The SHOW_HOME_BUTTON extra drives both right-hand buttons, the text one here and the
        // image one on the next line.
        tv_rightbutton.setVisibility(showSaveBtn ? View.VISIBLE : View.GONE);
        getRightBtn().setVisibility(showSaveBtn ? View.VISIBLE : View.GONE);

        // After a configuration change the fragment manager has already restored the fragment into
        // the container. A new one is therefore created only when the container is empty;
        // otherwise a second copy would be stacked on the restored one.
        Fragment fragment_container = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment_container == null) {
            // CLASS_NAME must name a Fragment subclass, and BUNDLE_EXTRA_1, which may be absent,
            // becomes its arguments bundle.
            fragment_container = Fragment.instantiate(this, getIntent().getStringExtra(CLASS_NAME),
                    getIntent().getBundleExtra(BUNDLE_EXTRA_1));
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.container, fragment_container, ContainerActivity.class.getName());
            ft.commit();
        }
    }

    /**
     * 获得当前activity的标题
     *
     * @return
     */
    public String getActivityTitle() {
        return ((TextView) findViewById(R.id.titlebar_title)).getText().toString();
    }

    /**
     * 设置activity标题
     *
     * @param title
     */
    public void setActivityTitle(String title) {
        TextView textView = ((TextView) findViewById(R.id.titlebar_title));
        textView.setText(title);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The keyboard check runs only on ACTION_DOWN, so once per gesture. It comes before normal
        // dispatch, which still delivers the event to the touched view.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();

            if (isShouldHideInput(v, ev)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }

            return super.dispatchTouchEvent(ev);
        }

        // 必不可少，否则所有的组件都不会有TouchEvent了
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }

        // Actions other than ACTION_DOWN go to the window first and reach the activity's own
        // onTouchEvent only when no view consumed them.
        return onTouchEvent(ev);
    }

    /**
     * Returns true only when the focused view is an EditText and the touch lies outside its
     * on-window bounds; a null or non-EditText view gives false.
     */
    public boolean isShouldHideInput(View v, MotionEvent event) {
        boolean shouldHide = false;

        if ((v != null) && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            v.getLocationInWindow(leftTop);

            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();

            // The comparisons are strict, so a touch exactly on an edge counts as outside. For an
            // EditText at left 20, top 100, sized 200x50, the bounds are right 220 and bottom 150.
            // A touch at (120, 130) keeps the keyboard; one at (120, 160) hides it.
            if (((event.getX() > left) && (event.getX() < right)) && ((event.getY() > top) && (event.getY() < bottom))) {
                shouldHide = false;
            } else {
                shouldHide = true;
            }
        }

        return shouldHide;
    }

    /**
     * Return the back button used in this container.
     *
     * @return ImageView
     */
    public ImageView getBackBtn() {
        return (ImageView) findViewById(R.id.titlebar_back);
    }

    public ImageView getRightBtn() {
        return (ImageView) findViewById(R.id.titlebar_rightbutton);
    }

    @Override
    public void onClick(View view) {
        // The fragment is looked up on each click rather than held in a field, so the check always
        // sees whatever currently fills the container.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        switch (view.getId()) {
            case R.id.titlebar_back:
            case R.id.tv_back:
                // A fragment implementing ClickLeftButton fully takes over back handling,
                // including whether the activity closes; any other fragment gets the default
                // finish().
                if (fragment != null && (fragment instanceof ClickLeftButton)) {
                    ((ClickLeftButton) fragment).clickLeftButton();
                } else {
                    finish();
                }
                break;
            case R.id.titlebar_rightbutton:
            case R.id.tv_rightbutton:
                // The right buttons have no fallback; if the fragment does not implement
                // ClickRightButton, the click does nothing.
                if (fragment != null && (fragment instanceof ClickRightButton)) {
                    ((ClickRightButton) fragment).clickRightButton();
                }
                break;
            default:
                break;
        }
    }

    /**
     * A hosted fragment implements this to replace the default finish() when either back control
     * is tapped or, through onBackPressed, when the back key is pressed.
     */
    public interface ClickLeftButton {

        public void clickLeftButton();

    }

    /**
     * A hosted fragment implements this to receive taps on either right-hand title-bar button.
     */
    public interface ClickRightButton {

        public void clickRightButton();

    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        // A NoticeWebFragment handles the back key itself and bypasses the title-bar path
        // entirely.
        if (fragment != null && (fragment instanceof NoticeWebFragment)) {
            ((NoticeWebFragment) fragment).backPressed();
        } else {
            // Clicking the back button routes the key through onClick, so ClickLeftButton
            // fragments see the key press the same way as a button tap.
            getBackBtn().performClick();
        }
    }
}

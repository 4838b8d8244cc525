/*
 * Signs in and checks the main screen's three tabs against the ViewPager and the title bar: tab
 * titles, selected and unselected icons, and that swiping the pager or tapping a tab keeps the
 * pager, the tab and the title in step. After the third page is reached, it waits for a MyDialog
 * to appear as MainFragment's first child fragment.
 */
package com.valteza.gansu.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.flyco.tablayout.CommonTabLayout;
import com.valteza.gansu.R;
import com.valteza.gansu.SignIn;
import com.valteza.gansu.activity.MainActivity;
import com.valteza.gansu.activity.MyDialog;
import com.valteza.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {

    @Test
    public void tabsTitlePagesAndSwipe() throws Exception {
        Device.boot(RuntimeEnvironment.getApplication());
        MainActivity main = SignIn.as("zhangsan", "123456");
        final CommonTabLayout tabs = (CommonTabLayout) main.findViewById(R.id.main_tab);
        ViewPager pager = (ViewPager) main.findViewById(R.id.vp_main);
        TextView title = (TextView) main.findViewById(R.id.tv_title);
        assertEquals(3, tabs.getTabCount());
        assertEquals("我的课程", tabs.getTitleView(0).getText().toString());
        assertEquals("通知公告", tabs.getTitleView(1).getText().toString());
        assertEquals("个人中心", tabs.getTitleView(2).getText().toString());
        // Only the first tab uses its selected icon on opening, in step with the first page and
        // its title.
        assertIcons(tabs, R.mipmap.tab_course_select, R.mipmap.tab_notice_unselect, R.mipmap.tab_mine_unselect);
        assertEquals("我的课程", title.getText().toString());

        // swipe the pager to the left: the next page, its tab and its title
        long t = SystemClock.uptimeMillis();
        // The swipe runs along the pager's vertical middle.
        int y = pager.getHeight() / 2;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 280, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves of 25 px each take x from 280 to 30, a 250 px drag to the left, and the up
            // event lands at that same x 110 ms after the down.
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 280 - i * 25, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 30, y, 0));
        // Runs the main looper's queued work, such as the pager settling and the page-change
        // callbacks, before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, tabs.getCurrentTab());
        assertEquals("通知公告", title.getText().toString());
        assertIcons(tabs, R.mipmap.tab_course_unselect, R.mipmap.tab_notice_select, R.mipmap.tab_mine_unselect);

        // a tap on the third tab
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        assertEquals("个人中心", title.getText().toString());
        assertIcons(tabs, R.mipmap.tab_course_unselect, R.mipmap.tab_notice_unselect, R.mipmap.tab_mine_select);

        // opening it asked for the newest version (the data offers one)
        final MainFragment fragment = (MainFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        // The dialog comes after an asynchronous request, so the test polls until the child
        // fragment list is non-empty.
        Device.idleUntil(() -> !fragment.getChildFragmentManager().getFragments().isEmpty(), 10000);
        assertTrue(fragment.getChildFragmentManager().getFragments().get(0) instanceof MyDialog);
    }

    private static void assertIcons(CommonTabLayout tabs, int... icons) {
        for (int i = 0; i < icons.length; i++) {
            // Compares the resource id each icon drawable was created from, not the drawable
            // objects themselves.
            assertEquals(icons[i], shadowOf(tabs.getIconView(i).getDrawable()).getCreatedFromResId());
        }
    }
}

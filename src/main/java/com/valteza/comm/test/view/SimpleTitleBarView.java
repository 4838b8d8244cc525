/*
 * A title bar layout that fills its own child views, found by id on each call: a title text, a
 * progress bar, and left, right and title menu containers. The title menu and the title text take
 * turns on screen: filling the title menu hides the title, an empty one brings it back, and
 * setTitle checks the menu before choosing. A child whose id is absent from the inflated layout,
 * or whose type does not match, is skipped without error, so each setter does nothing on a layout
 * that lacks its child.
 */
package com.valteza.comm.test.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valteza.comm.R;
import com.valteza.comm.test.activity.i.Progress;
import com.valteza.comm.test.activity.i.TitleBar;

import java.util.Collection;

public class SimpleTitleBarView extends RelativeLayout implements TitleBar.TitleBarView<SimpleTitleBarView>, Progress.ProgressView<SimpleTitleBarView> {
    public SimpleTitleBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SimpleTitleBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleTitleBarView(Context context) {
        super(context);
    }

    public void ensureHierarchy() {

    }

    @Override
    public void setTitle(CharSequence title) {
        View titleMenuView = this.findViewById(R.id.titleMenu);
        View titleView = this.findViewById(android.R.id.title);
        // The text is stored even while hidden, so that a later initTitleMenu with an empty
        // collection can show the title again without a fresh setTitle call.
        if (titleMenuView != null && titleMenuView instanceof ViewGroup && ((ViewGroup) titleMenuView).getChildCount() > 0) { //优先显示titleMenu
            if (titleView != null && titleView instanceof TextView) {
                titleView.setVisibility(View.GONE);
                ((TextView) titleView).setText(title);
            }
        } else {
            if (titleView != null && titleView instanceof TextView) {
                titleView.setVisibility(View.VISIBLE);
                ((TextView) titleView).setText(title);
            }
        }

    }

    @Override
    public SimpleTitleBarView getView() {
        return this;
    }

    @Override
    public void setProgress(int progress) {
        View progressView = this.findViewById(android.R.id.progress);
        if (progressView != null && progressView instanceof ProgressBar) {
            ProgressBar progressBar = (ProgressBar) progressView;
            progressBar.setProgress(progress);
            // Only 0 to 99 shows the bar; for example 100 or -1 hides it. INVISIBLE keeps the
            // bar's space, so the rest of the title bar does not shift.
            if (progress >= 0 && progress < 100) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
    }

    @Override
    public void initLeftMenu(Collection<View> views) {
        View leftMenuView = this.findViewById(R.id.leftMenu);
        if (leftMenuView != null && leftMenuView instanceof ViewGroup) {
            ViewGroup leftMenuGroup = (ViewGroup) leftMenuView;
            // Clearing first makes each call a replacement, so repeated calls do not stack items.
            // views must not be null here, and no view may already have a parent, since
            // ViewGroup.addView rejects such a child.
            leftMenuGroup.removeAllViews();
            for (View v : views) {
                leftMenuGroup.addView(v);
            }
        }
    }

    @Override
    public void initRightMenu(Collection<View> views) {
        View rightMenuView = this.findViewById(R.id.rightMenu);
        if (rightMenuView != null && rightMenuView instanceof ViewGroup) {
            ViewGroup rightMenuGroup = (ViewGroup) rightMenuView;
            // Same replacement rule as initLeftMenu.
            rightMenuGroup.removeAllViews();
            for (View v : views) {
                rightMenuGroup.addView(v);
            }
        }
    }

    @Override
    public void initTitleMenu(Collection<View> views) {
        View titleMenuView = this.findViewById(R.id.titleMenu);
        View titleView = this.findViewById(android.R.id.title);
        if (titleMenuView != null && titleMenuView instanceof ViewGroup) {
            ViewGroup titleMenuGroup = (ViewGroup) titleMenuView;
            titleMenuGroup.removeAllViews();
            // Unlike the left and right menus, null or empty is accepted here; it hides the
            // emptied container and switches back to the plain title.
            if (views != null && views.size()>0) {
                titleMenuView.setVisibility(View.VISIBLE);
                for (View v : views) {
                    // Each item fills the menu's width and wraps its own height.
                    titleMenuGroup.addView(v,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                if (titleView != null) {
                    titleView.setVisibility(View.GONE);
                }
            }else{
                titleMenuView.setVisibility(View.GONE);
                if (titleView != null) {
                    titleView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

}

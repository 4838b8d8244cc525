/*
 * Wires one courseware group header view to its holder. The constructor looks up the title, count,
 * icon and learning-progress views by id and casts them to their widget types; unbind clears them.
 * A missing id or wrong widget type throws, with the quoted field text in the message.
 */
package com.valteza.gansu.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valteza.gansu.R;

/**
 * Binding of CoursewaresFragment.MyAdapter.GroupViewHolder; ButterKnife finds it by the holder's binary name.
 */
public class CoursewaresFragment$MyAdapter$GroupViewHolder_ViewBinding implements Unbinder {
  private CoursewaresFragment.MyAdapter.GroupViewHolder target;

  @UiThread
  public CoursewaresFragment$MyAdapter$GroupViewHolder_ViewBinding(CoursewaresFragment.MyAdapter.GroupViewHolder target, View source) {
    this.target = target;

    // source is the header's root view; all four ids must be present in its layout.
    target.tv_title = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tv_title'", TextView.class);
    target.tv_count = Utils.findRequiredViewAsType(source, R.id.tv_count, "field 'tv_count'", TextView.class);
    target.iv_icon = Utils.findRequiredViewAsType(source, R.id.iv_icon, "field 'iv_icon'", ImageView.class);
    target.learn_progress = Utils.findRequiredViewAsType(source, R.id.learn_progress, "field 'learn_progress'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CoursewaresFragment.MyAdapter.GroupViewHolder target = this.target;
    // A second unbind throws, so the owner must call it exactly once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fields lets the holder stop referring to the views after unbind.
    target.tv_title = null;
    target.tv_count = null;
    target.iv_icon = null;
    target.learn_progress = null;
  }
}

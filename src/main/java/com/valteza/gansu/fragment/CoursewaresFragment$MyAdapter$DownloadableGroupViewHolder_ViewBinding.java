/*
 * Wires one courseware row view to its holder. The constructor looks up six child views by id,
 * casts each to its widget type and stores it in a holder field; unbind clears them all.
 * findRequiredViewAsType throws when a view is missing or of another type, and the quoted field
 * text goes into that message.
 */
package com.valteza.gansu.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valteza.gansu.R;

/**
 * Binding of CoursewaresFragment.MyAdapter.DownloadableGroupViewHolder; ButterKnife finds it by the holder's binary name.
 */
public class CoursewaresFragment$MyAdapter$DownloadableGroupViewHolder_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind, which sets it to null.
   */
  private CoursewaresFragment.MyAdapter.DownloadableGroupViewHolder target;

  @UiThread
  public CoursewaresFragment$MyAdapter$DownloadableGroupViewHolder_ViewBinding(CoursewaresFragment.MyAdapter.DownloadableGroupViewHolder target, View source) {
    this.target = target;

    // source is the row's root view; every id below must exist in each layout inflated for this
    // holder.
    target.tv_title = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tv_title'", TextView.class);
    target.tv_msg = Utils.findRequiredViewAsType(source, R.id.tv_msg, "field 'tv_msg'", TextView.class);
    target.tv_play = Utils.findRequiredViewAsType(source, R.id.tv_play, "field 'tv_play'", TextView.class);
    target.tv_progress = Utils.findRequiredViewAsType(source, R.id.tv_progress, "field 'tv_progress'", TextView.class);
    // Download and learning progress are separate ProgressBar widgets, so their ids must not be
    // swapped in the layout.
    target.pb_download = Utils.findRequiredViewAsType(source, R.id.pb_download, "field 'pb_download'", ProgressBar.class);
    target.learn_progress = Utils.findRequiredViewAsType(source, R.id.learn_progress, "field 'learn_progress'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CoursewaresFragment.MyAdapter.DownloadableGroupViewHolder target = this.target;
    // A second unbind throws, so the owner must call it exactly once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is dropped before the fields are cleared, so any later unbind fails at the
    // check above.
    this.target = null;

    target.tv_title = null;
    target.tv_msg = null;
    target.tv_play = null;
    target.tv_progress = null;
    target.pb_download = null;
    target.learn_progress = null;
  }
}

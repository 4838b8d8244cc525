/*
 * Binds CourseDetailsFragment's view fields to views in a layout and clears them again. The
 * constructor looks up each required view by id and type and assigns it to the matching fragment
 * field. unbind nulls those same fields and can succeed only once per binding.
 */
package com.valteza.gansu.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valteza.gansu.R;

public class CourseDetailsFragment_ViewBinding implements Unbinder {
  private CourseDetailsFragment target;

  @UiThread
  public CourseDetailsFragment_ViewBinding(CourseDetailsFragment target, View source) {
    this.target = target;

    // Each lookup fails with the quoted field name if the id is missing or the view has another
    // type, so the layout and the fields must match.
    target.tv_title = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tv_title'", TextView.class);
    target.tv_tb1 = Utils.findRequiredViewAsType(source, R.id.tv_tb1, "field 'tv_tb1'", TextView.class);
    target.tv_tb2 = Utils.findRequiredViewAsType(source, R.id.tv_tb2, "field 'tv_tb2'", TextView.class);
    target.tv_tb3 = Utils.findRequiredViewAsType(source, R.id.tv_tb3, "field 'tv_tb3'", TextView.class);
    target.tv_tb4 = Utils.findRequiredViewAsType(source, R.id.tv_tb4, "field 'tv_tb4'", TextView.class);
    target.learn_progress = Utils.findRequiredViewAsType(source, R.id.learn_progress, "field 'learn_progress'", ProgressBar.class);
    target.tv_progress = Utils.findRequiredViewAsType(source, R.id.tv_progress, "field 'tv_progress'", TextView.class);
    target.tv_catalog = Utils.findRequiredViewAsType(source, R.id.tv_catalog, "field 'tv_catalog'", TextView.class);
    target.pullToRefreshListView = Utils.findRequiredViewAsType(source, R.id.listView, "field 'pullToRefreshListView'", PullToRefreshListView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CourseDetailsFragment target = this.target;
    // A second unbind throws, because the first one clears the target reference.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tv_title = null;
    target.tv_tb1 = null;
    target.tv_tb2 = null;
    target.tv_tb3 = null;
    target.tv_tb4 = null;
    target.learn_progress = null;
    target.tv_progress = null;
    target.tv_catalog = null;
    target.pullToRefreshListView = null;
  }
}

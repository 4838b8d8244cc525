/*
 * Binds CoursewaresFragment's expandable list field to the view with id listView and clears it
 * again on unbind, which throws if called a second time.
 */
package com.valteza.gansu.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.valteza.gansu.R;

public class CoursewaresFragment_ViewBinding implements Unbinder {
  private CoursewaresFragment target;

  @UiThread
  public CoursewaresFragment_ViewBinding(CoursewaresFragment target, View source) {
    this.target = target;

    // Fails with the quoted field name if the view is missing or has another type.
    target.pullToRefreshExpandableListView = Utils.findRequiredViewAsType(source, R.id.listView, "field 'pullToRefreshExpandableListView'", PullToRefreshExpandableListView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CoursewaresFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.pullToRefreshExpandableListView = null;
  }
}

/*
 * Binds and releases the list view field of MyCoursesFragment. The constructor looks up the
 * required R.id.listView view and stores it in the target. unbind clears the field and throws
 * IllegalStateException if it is called a second time.
 */
package com.valteza.gansu.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valteza.gansu.R;

public class MyCoursesFragment_ViewBinding implements Unbinder {
  private MyCoursesFragment target;

  @UiThread
  public MyCoursesFragment_ViewBinding(MyCoursesFragment target, View source) {
    this.target = target;

    target.pullToRefreshListView = Utils.findRequiredViewAsType(source, R.id.listView, "field 'pullToRefreshListView'", PullToRefreshListView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MyCoursesFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.pullToRefreshListView = null;
  }
}

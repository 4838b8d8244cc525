/*
 * Connects DownloadHistoryFragment's mListView to the ListView with id listView in the given view,
 * and clears it again in unbind.
 */
package com.valteza.gansu.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valteza.gansu.R;

public class DownloadHistoryFragment_ViewBinding implements Unbinder {
  private DownloadHistoryFragment target;

  @UiThread
  public DownloadHistoryFragment_ViewBinding(DownloadHistoryFragment target, View source) {
    this.target = target;

    // Throws if listView is missing or is not a ListView.
    target.mListView = Utils.findRequiredViewAsType(source, R.id.listView, "field 'mListView'", ListView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DownloadHistoryFragment target = this.target;
    // A second unbind throws, so it must be called exactly once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mListView = null;
  }
}

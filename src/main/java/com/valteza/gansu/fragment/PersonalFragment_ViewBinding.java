/*
 * Binds the views of a PersonalFragment layout to its fields and wires six views to its click
 * method, then undoes all of it in unbind. The constructor looks up each id under the source view,
 * stores the text and image views in the fragment, and keeps every clickable view in a field of
 * its own so unbind can detach its listener later. unbind may run only once; a second call throws.
 */
package com.valteza.gansu.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valteza.gansu.R;

public class PersonalFragment_ViewBinding implements Unbinder {
  private PersonalFragment target;

  /**
   * Clickable views are held here only so unbind can remove their listeners; of them, only the
   * face image also gets a field in the fragment.
   */
  private View ivMineFaceView;

  private View llytInfoView;

  private View tvClickLoginView;

  private View llytDownloadHistoryView;

  private View llytMinePasswordView;

  private View btnLogoutView;

  @UiThread
  public PersonalFragment_ViewBinding(final PersonalFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws, naming the quoted field, when the id is missing from the
    // layout or the view has another type, so every id here must exist in the layout the fragment
    // inflates.
    target.tv_name = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'tv_name'", TextView.class);
    target.tv_userName = Utils.findRequiredViewAsType(source, R.id.tv_userName, "field 'tv_userName'", TextView.class);
    target.tv_studying = Utils.findRequiredViewAsType(source, R.id.tv_studying, "field 'tv_studying'", TextView.class);
    target.tv_studied = Utils.findRequiredViewAsType(source, R.id.tv_studied, "field 'tv_studied'", TextView.class);
    target.tv_total = Utils.findRequiredViewAsType(source, R.id.tv_total, "field 'tv_total'", TextView.class);
    View view;
    // The face image is both a field and a click source, so it is looked up once as a plain View
    // and then cast, with one lookup serving both uses.
    view = Utils.findRequiredView(source, R.id.iv_mine_face, "field 'iv_face' and method 'click'");
    target.iv_face = Utils.castView(view, R.id.iv_mine_face, "field 'iv_face'", ImageView.class);
    ivMineFaceView = view;
    // All six listeners call the same target.click, which must tell the views apart by the view
    // passed in; the debouncing base class drops a repeated click that arrives before the first
    // one has been handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.click(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.llyt_info, "method 'click'");
    llytInfoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.click(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_click_login, "method 'click'");
    tvClickLoginView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.click(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.llyt_download_history, "method 'click'");
    llytDownloadHistoryView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.click(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.llyt_mine_password, "method 'click'");
    llytMinePasswordView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.click(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_logout, "method 'click'");
    btnLogoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.click(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    PersonalFragment target = this.target;
    // Clearing target first makes a second unbind fail here instead of touching views that were
    // already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.iv_face = null;
    target.tv_name = null;
    target.tv_userName = null;
    target.tv_studying = null;
    target.tv_studied = null;
    target.tv_total = null;

    // Listeners are removed before the references are dropped, so the views stop holding the
    // anonymous listeners, which reference the fragment.
    ivMineFaceView.setOnClickListener(null);
    ivMineFaceView = null;
    llytInfoView.setOnClickListener(null);
    llytInfoView = null;
    tvClickLoginView.setOnClickListener(null);
    tvClickLoginView = null;
    llytDownloadHistoryView.setOnClickListener(null);
    llytDownloadHistoryView = null;
    llytMinePasswordView.setOnClickListener(null);
    llytMinePasswordView = null;
    btnLogoutView.setOnClickListener(null);
    btnLogoutView = null;
  }
}

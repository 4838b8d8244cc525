/*
 * Connects LoginFragment's username and password fields and login button, and routes button clicks
 * to target.click. unbind clears the fields and removes the listener.
 */
package com.valteza.gansu.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valteza.gansu.R;

public class LoginFragment_ViewBinding implements Unbinder {
  private LoginFragment target;

  /**
   * Kept so unbind can detach the listener after target's own button field has been cleared.
   */
  private View btnLoginView;

  @UiThread
  public LoginFragment_ViewBinding(final LoginFragment target, View source) {
    this.target = target;

    target.et_username = Utils.findRequiredViewAsType(source, R.id.et_username, "field 'et_username'", EditText.class);
    target.et_password = Utils.findRequiredViewAsType(source, R.id.et_password, "field 'et_password'", EditText.class);
    View view;
    // One lookup serves both the field and the click listener; the description names both so a
    // missing view reports each use.
    view = Utils.findRequiredView(source, R.id.btn_login, "field 'btn_login' and method 'click'");
    target.btn_login = Utils.castView(view, R.id.btn_login, "field 'btn_login'", Button.class);
    btnLoginView = view;
    // DebouncingOnClickListener drops extra clicks that arrive before its reset runs on the main
    // thread, so a fast double tap calls click once.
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
    LoginFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.et_username = null;
    target.et_password = null;
    target.btn_login = null;

    // Removing the listener stops the button from keeping the fragment reachable through the
    // anonymous class.
    btnLoginView.setOnClickListener(null);
    btnLoginView = null;
  }
}

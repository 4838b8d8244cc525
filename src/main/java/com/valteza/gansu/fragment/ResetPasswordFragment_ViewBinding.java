/*
 * Connects ResetPasswordFragment's annotated fields to views under a given root and sends submit
 * clicks to its Click method; unbind undoes both. The constructor looks up each required view by
 * id and casts it to the declared type. It then wraps the submit handler in a debouncing listener.
 * unbind works once: it clears the target reference first, so a second call throws
 * IllegalStateException, then nulls every field and removes the click listener.
 */
package com.valteza.gansu.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valteza.gansu.R;

public class ResetPasswordFragment_ViewBinding implements Unbinder {
  private ResetPasswordFragment target;

  /**
   * Held apart from target.btn_submit so unbind can still detach the listener after the target's
   * fields have been nulled.
   */
  private View btnSubmitView;

  @UiThread
  public ResetPasswordFragment_ViewBinding(final ResetPasswordFragment target, View source) {
    this.target = target;

    target.et_old_password = Utils.findRequiredViewAsType(source, R.id.et_old_password, "field 'et_old_password'", EditText.class);
    target.et_new_password = Utils.findRequiredViewAsType(source, R.id.et_new_password, "field 'et_new_password'", EditText.class);
    target.et_ensure_password = Utils.findRequiredViewAsType(source, R.id.et_ensure_password, "field 'et_ensure_password'", EditText.class);
    target.tv_error = Utils.findRequiredViewAsType(source, R.id.tv_error, "field 'tv_error'", TextView.class);
    View view;
    // The description names both the field and the Click method, so a missing id reports both uses
    // in the exception ButterKnife throws.
    view = Utils.findRequiredView(source, R.id.btn_submit, "field 'btn_submit' and method 'Click'");
    target.btn_submit = Utils.castView(view, R.id.btn_submit, "field 'btn_submit'", Button.class);
    btnSubmitView = view;
    // Clicks that arrive too close together are dropped before Click runs.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.Click(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ResetPasswordFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.et_old_password = null;
    target.et_new_password = null;
    target.et_ensure_password = null;
    target.tv_error = null;
    target.btn_submit = null;

    btnSubmitView.setOnClickListener(null);
    btnSubmitView = null;
  }
}

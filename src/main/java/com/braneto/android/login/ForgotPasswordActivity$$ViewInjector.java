/*
 * Binds ForgotPasswordActivity's five views by id to their fields, casting each to the field's
 * type, and makes the send button call forgotPassword through a debounced listener. reset sets
 * those five fields back to null.
 */
package com.braneto.android.login;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.braneto.android.R;

public class ForgotPasswordActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.braneto.android.login.ForgotPasswordActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.email, "field 'emailEditText'");
    target.emailEditText = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.error, "field 'errorTextView'");
    target.errorTextView = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.icon, "field 'statusIcon'");
    target.statusIcon = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.form, "field 'formView'");
    target.formView = view;
    view = finder.findRequiredView(source, R.id.email_sent, "field 'emailSentView'");
    target.emailSentView = view;
    // The send button has only a click binding and no field, so reset does not touch it; the
    // debounce stops a double tap from sending two reset requests.
    view = finder.findRequiredView(source, R.id.send, "method 'forgotPassword'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.forgotPassword();
        }
      });
  }

  public static void reset(com.braneto.android.login.ForgotPasswordActivity target) {
    target.emailEditText = null;
    target.errorTextView = null;
    target.statusIcon = null;
    target.formView = null;
    target.emailSentView = null;
  }
}

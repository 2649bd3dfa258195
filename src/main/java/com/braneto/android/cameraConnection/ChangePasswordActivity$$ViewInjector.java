/*
 * Binds ChangePasswordActivity's two password fields and error label to their views, and wires
 * clicks on the change_password view to changePassword. Each lookup uses findRequiredView, so a
 * missing id fails the binding instead of leaving a null field.
 */
package com.braneto.android.cameraConnection;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.braneto.android.R;

// Generated code from Butter Knife. Do not modify!
public class ChangePasswordActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.braneto.android.cameraConnection.ChangePasswordActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.password_1, "field 'passwordEditText1'");
    target.passwordEditText1 = (EditText) view;
    view = finder.findRequiredView(source, R.id.password_2, "field 'passwordEditText2'");
    target.passwordEditText2 = (EditText) view;
    view = finder.findRequiredView(source, R.id.error, "field 'errorTextView'");
    target.errorTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.change_password, "method 'changePassword'");
    // The debouncing listener ignores rapid repeat clicks, so a quick double tap does not start
    // two password changes.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.changePassword();
      }
    });
  }

  /**
   * Nulls only the three fields; the click listener set in inject stays on the view.
   */
  public static void reset(com.braneto.android.cameraConnection.ChangePasswordActivity target) {
    target.passwordEditText1 = null;
    target.passwordEditText2 = null;
    target.errorTextView = null;
  }
}

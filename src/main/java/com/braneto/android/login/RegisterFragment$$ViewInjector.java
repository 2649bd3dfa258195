/*
 * Binds RegisterFragment's views: the base form injector runs first, then the links text,
 * confirm-password field, its error text and its status icon are looked up and cast into the
 * fragment's fields, and the checkbox gets a click listener. Reset clears the same four fields
 * after the base reset.
 */
package com.braneto.android.login;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.braneto.android.R;

public class RegisterFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.braneto.android.login.RegisterFragment target, Object source) {

    com.braneto.android.login.AbsFormFragment$$ViewInjector.inject(finder, target, source);

    View view;
    // findRequiredView throws if the id is missing, and the description names the field in that
    // error.
    view = finder.findRequiredView(source, R.id.links, "field 'linksView'");
    target.linksView = (TextView) view;
    view = finder.findRequiredView(source, R.id.confirm_password, "field 'confirmPasswordView'");
    target.confirmPasswordView = (EditText) view;
    view = finder.findRequiredView(source, R.id.confirm_password_error, "field 'confirmPasswordErrorView'");
    target.confirmPasswordErrorView = (TextView) view;
    view = finder.findRequiredView(source, R.id.confirm_password_status_icon, "field 'confirmPasswordStatusIcon'");
    target.confirmPasswordStatusIcon = (ImageView) view;
    view = finder.findRequiredView(source, R.id.checkbox, "method 'toggleSubscribe'");
    // The clicked view itself is cast to ImageView and passed in, so toggleSubscribe can change
    // its icon.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {

          target.toggleSubscribe((android.widget.ImageView) p0);

        }
      });
  }

  public static void reset(com.braneto.android.login.RegisterFragment target) {

    com.braneto.android.login.AbsFormFragment$$ViewInjector.reset(target);

    target.linksView = null;
    target.confirmPasswordView = null;
    target.confirmPasswordErrorView = null;
    target.confirmPasswordStatusIcon = null;
  }
}

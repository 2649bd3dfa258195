/*
 * Binds an AbsFormFragment's views to its fields and wires up its two click handlers. inject finds
 * each required view by id in the source, casts it to the field's type and stores it. It also
 * gives the region button and the action button debounced click listeners that call selectRegion
 * and action. reset sets the nine view fields back to null; the click listeners stay attached to
 * the views themselves.
 */
package com.braneto.android.login;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.braneto.android.R;

public class AbsFormFragment$$ViewInjector {
  /**
   * findRequiredView fails with the quoted description if an id is not present in the source, so
   * every id here must exist in the layout; each cast throws ClassCastException if the view's type
   * differs from the field's.
   */
  public static void inject(ButterKnife.Finder finder, final com.braneto.android.login.AbsFormFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.email, "field 'emailView'");
    target.emailView = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.password, "field 'passwordView'");
    target.passwordView = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.email_error, "field 'emailErrorView'");
    target.emailErrorView = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.password_error, "field 'passwordErrorView'");
    target.passwordErrorView = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.email_status_icon, "field 'emailStatusIcon'");
    target.emailStatusIcon = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.password_status_icon, "field 'passwordStatusIcon'");
    target.passwordStatusIcon = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.region_button, "field 'regionButton' and method 'selectRegion'");
    target.regionButton = view;
    // DebouncingOnClickListener ignores a click that arrives before the previous one has been
    // handled, so a fast double tap opens one region popup, not two.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.selectRegion();
        }
      });
    view = finder.findRequiredView(source, R.id.region_label, "field 'regionTextView'");
    target.regionTextView = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.dropdown_icon, "field 'dropdownIcon'");
    target.dropdownIcon = (android.widget.ImageView) view;
    // The action button is bound only to a method, not a field, so reset has nothing to clear for
    // it; action is abstract and runs whatever the concrete subclass implements.
    view = finder.findRequiredView(source, R.id.action_button, "method 'action'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.action();
        }
      });
  }

  public static void reset(com.braneto.android.login.AbsFormFragment target) {
    target.emailView = null;
    target.passwordView = null;
    target.emailErrorView = null;
    target.passwordErrorView = null;
    target.emailStatusIcon = null;
    target.passwordStatusIcon = null;
    target.regionButton = null;
    target.regionTextView = null;
    target.dropdownIcon = null;
  }
}

/*
 * Binds LoginActivity's two tab views and two dot indicators by id, and makes the login tab call
 * login and the register tab call register through debounced listeners. reset sets the four fields
 * back to null.
 */
package com.braneto.android.login;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.braneto.android.R;

public class LoginActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.braneto.android.login.LoginActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.login_dot, "field 'loginDot'");
    target.loginDot = view;
    view = finder.findRequiredView(source, R.id.register_dot, "field 'registerDot'");
    target.registerDot = view;
    // Each tab is both a field and a click target, because login and register restyle both tabs
    // whichever one is tapped.
    view = finder.findRequiredView(source, R.id.login_tab, "field 'loginTab' and method 'login'");
    target.loginTab = view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.login();
        }
      });
    view = finder.findRequiredView(source, R.id.register_tab, "field 'registerTab' and method 'register'");
    target.registerTab = view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.register();
        }
      });
  }

  public static void reset(com.braneto.android.login.LoginActivity target) {
    target.loginDot = null;
    target.registerDot = null;
    target.loginTab = null;
    target.registerTab = null;
  }
}

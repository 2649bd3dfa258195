/*
 * Binds AboutActivity's two link views to their handlers: inject finds each view by id in source
 * and gives it a debounced listener that calls privacyPolicy or termsOfUse on target. reset has
 * nothing to clear, since no view is stored in a field.
 */
package com.braneto.android.ui;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.braneto.android.R;

public class AboutActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final AboutActivity target, Object source) {
    View view;
    // findRequiredView throws if the id is absent, and the description names the handler in that
    // error.
    view = finder.findRequiredView(source, R.id.privacy_policy, "method 'privacyPolicy'");
    view.setOnClickListener(
        new DebouncingOnClickListener() {
          @Override public void doClick(
            android.view.View p0
          ) {
            target.privacyPolicy();
          }
        });
    view = finder.findRequiredView(source, R.id.terms_of_use, "method 'termsOfUse'");
    view.setOnClickListener(
        new DebouncingOnClickListener() {
          @Override public void doClick(
            android.view.View p0
          ) {
            target.termsOfUse();
          }
        });
  }

  public static void reset(AboutActivity target) {
  }
}

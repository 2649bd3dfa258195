/*
 * Binds NoInternetActivity to its layout: the view with id openWiFiButton must exist, and its
 * clicks, with rapid repeats dropped by the debouncing listener, call openWiFiSettings.
 */
package com.braneto.android.customviews;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.braneto.android.R;

public class NoInternetActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final NoInternetActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.openWiFiButton, "method 'openWiFiSettings'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.openWiFiSettings();
        }
      });
  }

  /**
   * Nothing to clear, since no view is kept in a field.
   */
  public static void reset(NoInternetActivity target) {
  }
}

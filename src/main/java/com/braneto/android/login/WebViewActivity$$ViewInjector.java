/*
 * Binds a WebViewActivity to its layout. inject looks up the web view and progress view by id and
 * stores them in the activity's fields. It also wires the back, forward and refresh buttons to the
 * matching activity methods through debouncing click listeners, and reset clears the two stored
 * view fields.
 */
package com.braneto.android.login;

import android.view.View;
import android.webkit.WebView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.braneto.android.R;

// Generated code from Butter Knife. Do not modify!
public class WebViewActivity$$ViewInjector {
  public static void inject(final ButterKnife.Finder finder, final WebViewActivity target, Object source) {
    View view;
    // findRequiredView fails with the given description if the id is absent, so the layout must
    // contain all five of these views.
    view = finder.findRequiredView(source, R.id.webview, "field 'webView'");
    target.webView = (WebView) view;
    view = finder.findRequiredView(source, R.id.progress, "field 'progressView'");
    target.progressView = view;
    view = finder.findRequiredView(source, R.id.back, "method 'back'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.back();
        }
      });
    view = finder.findRequiredView(source, R.id.forward, "method 'forward'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.forward();
        }
      });
    view = finder.findRequiredView(source, R.id.refresh, "method 'refresh'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.refresh();
        }
      });
  }

  /**
   * Only the view fields are nulled; the click listeners stay attached to the button views.
   */
  public static void reset(WebViewActivity target) {
    target.webView = null;
    target.progressView = null;
  }
}

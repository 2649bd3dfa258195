/*
 * Binds the two views the feed fragment needs from an inflated source. inject looks each one up by
 * id through the finder as a required view and stores it on the fragment's fields. reset clears
 * both fields so the fragment stops holding those views.
 */
package com.braneto.android.explore;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import butterknife.ButterKnife;

import com.braneto.android.R;

public class FeedFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.braneto.android.explore.FeedFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.refresh_layout, "field 'refreshLayout'");
    target.refreshLayout = (SwipeRefreshLayout) view;
    view = finder.findRequiredView(source, R.id.no_internet_view, "field 'noInternetView'");
    target.noInternetView = view;
  }

  public static void reset(com.braneto.android.explore.FeedFragment target) {
    target.refreshLayout = null;
    target.noInternetView = null;
  }
}

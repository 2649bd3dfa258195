/*
 * Stores the view with id accountListView in AccountActivity.accountListView, cast to ListView,
 * and reset clears that field back to null.
 */
package com.braneto.android.ui;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.braneto.android.R;

public class AccountActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, AccountActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.accountListView, "field 'accountListView'");
    target.accountListView = (ListView) view;
  }

  public static void reset(AccountActivity target) {
    target.accountListView = null;
  }
}

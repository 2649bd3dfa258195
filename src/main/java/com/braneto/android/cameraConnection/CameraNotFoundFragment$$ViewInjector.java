/*
 * Binds CameraNotFoundFragment's views: the textViewBottom view becomes bodyTextView, and taps on
 * action_button call buy() through a debouncing listener. Both views are looked up as required.
 */
package com.braneto.android.cameraConnection;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.braneto.android.R;
import com.braneto.android.ui.FactProNormalTextView;

public class CameraNotFoundFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.braneto.android.cameraConnection.CameraNotFoundFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.textViewBottom, "field 'bodyTextView'");
    target.bodyTextView = (FactProNormalTextView) view;
    view = finder.findRequiredView(source, R.id.action_button, "method 'buy'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        android.view.View p0
      ) {
        target.buy();
      }
    });
  }

  /**
   * Only the field is cleared; the click listener stays on its view.
   */
  public static void reset(com.braneto.android.cameraConnection.CameraNotFoundFragment target) {
    target.bodyTextView = null;
  }
}

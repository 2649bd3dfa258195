/*
 * Binds the preview screen's renderer view into its field and wires two buttons through debouncing
 * listeners: cancel calls cancelButtonPressed and proceed calls proceed. reset clears only
 * rendererView.
 */
package com.braneto.android.calibration.activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.braneto.android.R;
import com.braneto.android.renderer.BublRendererView;

public class CalibrationPreviewActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.braneto.android.calibration.activity.CalibrationPreviewActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.rendererView, "field 'rendererView'");
    target.rendererView = (BublRendererView) view;
    view = finder.findRequiredView(source, R.id.cancelButton, "method 'cancelButtonPressed'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View view) {
          target.cancelButtonPressed();
        }
      });
    // The view variable is reused for the proceed button; the cancel button keeps the listener
    // already set on it.
    view = finder.findRequiredView(source, R.id.proceedButton, "method 'proceed'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View view) {
          target.proceed();
        }
      });
  }

  /**
   * Neither button listener is removed here.
   */
  public static void reset(com.braneto.android.calibration.activity.CalibrationPreviewActivity target) {
    target.rendererView = null;
  }
}

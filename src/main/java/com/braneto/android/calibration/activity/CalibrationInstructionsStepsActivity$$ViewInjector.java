/*
 * Binds the steps screen's text view into its field, and routes taps on the media button through a
 * debouncing listener to goToMediaButtonPressed. reset nulls only the text view field.
 */
package com.braneto.android.calibration.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.braneto.android.R;

public class CalibrationInstructionsStepsActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.braneto.android.calibration.activity.CalibrationInstructionsStepsActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.stepsTextView, "field 'stepsTextView'");
    target.stepsTextView = (TextView) view;
    // The button is found only to attach the listener; no field keeps it.
    view = finder.findRequiredView(source, R.id.goToMediaButton, "method 'goToMediaButtonPressed'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View view) {
          target.goToMediaButtonPressed();
        }
      });
  }

  /**
   * The listener on the media button is left set.
   */
  public static void reset(com.braneto.android.calibration.activity.CalibrationInstructionsStepsActivity target) {
    target.stepsTextView = null;
  }
}

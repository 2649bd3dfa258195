/*
 * Binds the explanation screen's views and click handler. inject looks up each required view by id
 * from the source, casts it into the target's package-visible fields, and routes next-button taps
 * through a debouncing listener to nextButtonPressed; reset nulls the three view fields again.
 */
package com.braneto.android.calibration.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.braneto.android.R;

public class CalibrationInstructionsExplanationActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.braneto.android.calibration.activity.CalibrationInstructionsExplanationActivity target, Object source) {
    View view;
    // The quoted text names the field or method being bound, for the finder's message when the id
    // cannot be found.
    view = finder.findRequiredView(source, R.id.topTextView, "field 'whatIsTextView'");
    target.whatIsTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.bottomTextView, "field 'whyWouldTextView'");
    target.whyWouldTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.calibrationImageView, "field 'calibrationImageView'");
    target.calibrationImageView = (ImageView) view;
    // The next button is not stored in a field; only the listener holds target, so reset leaves
    // this listener in place.
    view = finder.findRequiredView(source, R.id.nextButton, "method 'nextButtonPressed'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View view) {
          target.nextButtonPressed();
        }
      });
  }

  public static void reset(com.braneto.android.calibration.activity.CalibrationInstructionsExplanationActivity target) {
    target.whatIsTextView = null;
    target.whyWouldTextView = null;
    target.calibrationImageView = null;
  }
}

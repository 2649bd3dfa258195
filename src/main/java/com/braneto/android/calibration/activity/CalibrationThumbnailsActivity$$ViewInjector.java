/*
 * Binds the thumbnails screen's views. inject looks up each required view by id in the source and
 * casts it into the matching field of the activity. It also routes clicks on the next and preview
 * buttons to the activity's next and previewButtonPressed methods. The quoted strings name the
 * field or method that each view serves. reset clears the two view fields but leaves the click
 * listeners in place.
 */
package com.braneto.android.calibration.activity;

import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.braneto.android.R;

public class CalibrationThumbnailsActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final CalibrationThumbnailsActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.gridView, "field 'gridView'");
    target.gridView = (GridView) view;
    view = finder.findRequiredView(source, R.id.buttonsLayout, "field 'buttonsLayout'");
    target.buttonsLayout = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.nextButton, "method 'next'");
    // Clicks go through ButterKnife's debouncing listener, which guards against rapid repeated
    // taps.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.next();
        }
      });
    view = finder.findRequiredView(source, R.id.previewButton, "method 'previewButtonPressed'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.previewButtonPressed();
        }
      });
  }

  public static void reset(CalibrationThumbnailsActivity target) {
    target.gridView = null;
    target.buttonsLayout = null;
  }
}

/*
 * Binds the views of CalibrationUploadActivity's layout to that activity's fields and connects its
 * two buttons to their handler methods, using ButterKnife's Finder. reset clears the same fields
 * again. inject has to run after the layout is set, because every lookup is required.
 */
package com.braneto.android.calibration.activity;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.braneto.android.R;

public class CalibrationUploadActivity$$ViewInjector {
  /**
   * Each findRequiredView call fails when the id is missing from source, and the quoted text names
   * the field or method in that error. Each cast assumes the layout declares that widget type.
   */
  public static void inject(ButterKnife.Finder finder, final com.braneto.android.calibration.activity.CalibrationUploadActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.calibrationImageView, "field 'calibrationImageView'");
    target.calibrationImageView = (ImageView) view;
    view = finder.findRequiredView(source, R.id.iconImageView, "field 'iconImageView'");
    target.iconImageView = (ImageView) view;
    view = finder.findRequiredView(source, R.id.calibrationProgressBar, "field 'calibrationProgressBar'");
    target.calibrationProgressBar = (ProgressBar) view;
    view = finder.findRequiredView(source, R.id.topTextView, "field 'topTextView'");
    target.topTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.bottomTextView, "field 'bottomTextView'");
    target.bottomTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.statusTextView, "field 'statusTextView'");
    target.statusTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.previewNewButton, "field 'previewNewButton' and method 'previewNewButtonPressed'");
    target.previewNewButton = (Button) view;
    // ButterKnife's debouncing listener filters rapid repeat clicks, then doClick forwards to the
    // activity's handler.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.previewNewButtonPressed();
        }
      });
    view = finder.findRequiredView(source, R.id.restartButton, "field 'restartButton' and method 'restartButtonPressed'");
    target.restartButton = (Button) view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.restartButtonPressed();
        }
      });
  }

  /**
   * Nulls every field that inject sets, so the activity stops holding the views, while the click
   * listeners stay attached to the views themselves.
   */
  public static void reset(com.braneto.android.calibration.activity.CalibrationUploadActivity target) {
    target.calibrationImageView = null;
    target.iconImageView = null;
    target.calibrationProgressBar = null;
    target.topTextView = null;
    target.bottomTextView = null;
    target.statusTextView = null;
    target.previewNewButton = null;
    target.restartButton = null;
  }
}

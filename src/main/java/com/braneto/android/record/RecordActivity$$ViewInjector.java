/*
 * Wires a RecordActivity to its layout: each required view is looked up by id in the given source,
 * cast and stored in the matching activity field. Several of these views also get a debounced
 * click listener that forwards to an activity method. The record capture button gets only a
 * listener and no field. reset later clears every field that inject filled, so inject must run
 * before the fields are read, and reset undoes only the field half.
 */
package com.braneto.android.record;

import android.opengl.GLSurfaceView;
import android.view.View;

import butterknife.ButterKnife;

import com.braneto.android.R;

public class RecordActivity$$ViewInjector {
  /**
   * Lookups run in a fixed sequence, and each cast assumes the layout declares that exact widget
   * class; a different type fails with a ClassCastException here rather than later. target is
   * final so the anonymous listeners can capture it.
   */
  public static void inject(ButterKnife.Finder finder, final com.braneto.android.record.RecordActivity target, Object source) {
    View view;
    // findRequiredView fails with the quoted description when the id is not in the source, so a
    // layout missing any of these views cannot be injected.
    view = finder.findRequiredView(source, R.id.record_surface_view, "field 'surfaceView'");
    target.surfaceView = (GLSurfaceView) view;
    view = finder.findRequiredView(source, R.id.record_gyro_touch_button, "field 'gyroTouchButton' and method 'OnGyroButtonPressed'");
    target.gyroTouchButton = (com.braneto.android.controls.BublVibrantButton) view;
    // DebouncingOnClickListener drops clicks that arrive in quick succession, so a double tap
    // reaches OnGyroButtonPressed once.
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.OnGyroButtonPressed();
        }
      });
    view = finder.findRequiredView(source, R.id.record_change_mode_button, "field 'changeModeButton' and method 'OnChangeModeButtonPressed'");
    target.changeModeButton = (com.braneto.android.controls.BublVibrantButton) view;
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.OnChangeModeButtonPressed();
        }
      });
    view = finder.findRequiredView(source, R.id.record_capture_buton_image_view, "field 'recordButtonImageView'");
    target.recordButtonImageView = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.record_last_thumbnail_image_button, "field 'lastThumbnailImageView' and method 'openLastCaptureMedia'");
    target.lastThumbnailImageView = (android.widget.ImageButton) view;
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.openLastCaptureMedia();
        }
      });
    // batteryBar is kept as a plain View with no cast, so any widget type in the layout is
    // accepted.
    view = finder.findRequiredView(source, R.id.battery_bar, "field 'batteryBar'");
    target.batteryBar = view;
    view = finder.findRequiredView(source, R.id.battery_text, "field 'batteryText'");
    target.batteryText = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.record_close_button, "field 'closeButton' and method 'OnCloseButtonPressed'");
    target.closeButton = (android.widget.ImageButton) view;
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.OnCloseButtonPressed();
        }
      });
    view = finder.findRequiredView(source, R.id.record_info_panel_button, "field 'infoButton'");
    target.infoButton = (android.widget.ImageButton) view;
    view = finder.findRequiredView(source, R.id.record_drawer_layout, "field 'drawerLayout'");
    target.drawerLayout = (android.support.v4.widget.DrawerLayout) view;
    view = finder.findRequiredView(source, R.id.camera_record_right_drawer, "field 'drawerView'");
    target.drawerView = view;
    view = finder.findRequiredView(source, R.id.camera_record_settings_listview, "field 'settingsListView'");
    target.settingsListView = (android.widget.ListView) view;
    view = finder.findRequiredView(source, R.id.top_text_view, "field 'topTextView'");
    target.topTextView = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.progress_layout, "field 'progressView'");
    target.progressView = view;
    view = finder.findRequiredView(source, R.id.progress_wheel, "field 'progressWheel'");
    target.progressWheel = (com.pnikosis.materialishprogress.ProgressWheel) view;
    view = finder.findRequiredView(source, R.id.progress_text_view, "field 'progressTextView'");
    target.progressTextView = (android.widget.TextView) view;
    // This button is bound only for its click handler and is never stored, which is why reset has
    // no field to clear for it.
    view = finder.findRequiredView(source, R.id.record_capture_image_button, "method 'OnRecordButtonPressed'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.OnRecordButtonPressed();
        }
      });
  }

  /**
   * Only the field references are nulled; the click listeners set by inject stay on the views and
   * still hold target.
   */
  public static void reset(com.braneto.android.record.RecordActivity target) {
    target.surfaceView = null;
    target.gyroTouchButton = null;
    target.changeModeButton = null;
    target.recordButtonImageView = null;
    target.lastThumbnailImageView = null;
    target.batteryBar = null;
    target.batteryText = null;
    target.closeButton = null;
    target.infoButton = null;
    target.drawerLayout = null;
    target.drawerView = null;
    target.settingsListView = null;
    target.topTextView = null;
    target.progressView = null;
    target.progressWheel = null;
    target.progressTextView = null;
  }
}

/*
 * Binds the fragment's views and click handlers from a view hierarchy. inject looks up each view
 * by resource id, stores four of them in the fragment's display fields, and gives three buttons
 * debounced click listeners that call changePassword, capture and exportLogs. reset clears only
 * the four fields and leaves the listeners on their views.
 */
package com.braneto.android.cameraConnection;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.braneto.android.R;

public class CameraConnectedFragment$$ViewInjector {
  /**
   * The description passed with each lookup names the field or method that needed the id. It is
   * used when the id is missing from source, so a missing view fails here and not later in the
   * fragment.
   */
  public static void inject(ButterKnife.Finder finder, final com.braneto.android.cameraConnection.CameraConnectedFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.branetoVersionValueLabel, "field 'cameraVersionLabel'");
    target.cameraVersionLabel = (TextView) view;
    view = finder.findRequiredView(source, R.id.branetoNameLabel, "field 'cameraNameLabel'");
    target.cameraNameLabel = (TextView) view;
    view = finder.findRequiredView(source, R.id.battery_text, "field 'batteryLabel'");
    target.batteryLabel = (TextView) view;
    view = finder.findRequiredView(source, R.id.battery_bar, "field 'batteryBarView'");
    // No cast is made here because the fragment only resizes this view's layout width and never
    // reads text from it.
    target.batteryBarView = view;
    view = finder.findRequiredView(source, R.id.edit_password_button, "method 'changePassword'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View p0
        ) {
          target.changePassword();
        }
      });
    view = finder.findRequiredView(source, R.id.capture_button, "method 'capture'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View p0
        ) {
          target.capture();
        }
      });
    view = finder.findRequiredView(source, R.id.export_logs_button, "method 'exportLogs'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View p0
        ) {
          target.exportLogs();
        }
      });
  }

  /**
   * Only the four fields are set back to null. The click listeners set by inject stay on their
   * views and keep their reference to target.
   */
  public static void reset(com.braneto.android.cameraConnection.CameraConnectedFragment target) {
    target.cameraVersionLabel = null;
    target.cameraNameLabel = null;
    target.batteryLabel = null;
    target.batteryBarView = null;
  }
}

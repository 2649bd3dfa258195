/*
 * Binds the fragment's cameraScanning field to the camera_scanning view found in the source, and
 * clears it again on reset; findRequiredView fails when that view is absent instead of leaving the
 * field null.
 */
package com.braneto.android.cameraConnection;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.braneto.android.R;

// Generated code from Butter Knife. Do not modify!
public class CameraScanningFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.braneto.android.cameraConnection.CameraScanningFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.camera_scanning, "field 'cameraScanning'");
    target.cameraScanning = (ImageView) view;
  }

  public static void reset(com.braneto.android.cameraConnection.CameraScanningFragment target) {
    target.cameraScanning = null;
  }
}

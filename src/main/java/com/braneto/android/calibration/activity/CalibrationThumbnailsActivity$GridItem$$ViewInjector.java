/*
 * Binds the seven views of one thumbnail cell. inject looks up each view by id inside the given
 * source and stores it in the matching GridItem field. It casts to ImageView or ProgressWheel
 * where the field needs it, while border and blurView stay plain views. reset sets all seven
 * fields back to null.
 */
package com.braneto.android.calibration.activity;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.braneto.android.R;
import com.pnikosis.materialishprogress.ProgressWheel;

public class CalibrationThumbnailsActivity$GridItem$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, CalibrationThumbnailsActivity.GridItem target, Object source) {
    View view;
    // The thumbnail id fills the field named imageView; the quoted string carries the field name,
    // not the id.
    view = finder.findRequiredView(source, R.id.thumbnail, "field 'imageView'");
    target.imageView = (ImageView) view;
    view = finder.findRequiredView(source, R.id.type_icon, "field 'typeIcon'");
    target.typeIcon = (ImageView) view;
    view = finder.findRequiredView(source, R.id.border, "field 'border'");
    target.border = view;
    view = finder.findRequiredView(source, R.id.progress_bar, "field 'progressBar'");
    target.progressBar = (ProgressWheel) view;
    view = finder.findRequiredView(source, R.id.spinner, "field 'spinner'");
    target.spinner = (ProgressWheel) view;
    view = finder.findRequiredView(source, R.id.blur_view, "field 'blurView'");
    target.blurView = view;
    view = finder.findRequiredView(source, R.id.check_icon, "field 'checkIcon'");
    target.checkIcon = (ImageView) view;
  }

  public static void reset(CalibrationThumbnailsActivity.GridItem target) {
    target.imageView = null;
    target.typeIcon = null;
    target.border = null;
    target.progressBar = null;
    target.spinner = null;
    target.blurView = null;
    target.checkIcon = null;
  }
}

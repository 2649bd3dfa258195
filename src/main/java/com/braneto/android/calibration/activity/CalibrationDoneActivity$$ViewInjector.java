/*
 * Binds the done activity's image view and done button from its layout. inject stores the image
 * view in a field and attaches a debounced click listener that forwards to doneButtonPressed.
 * findRequiredView throws if either id is missing. reset clears only the image view field, because
 * the button listener is not kept in any field.
 */
package com.braneto.android.calibration.activity;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.braneto.android.R;

public class CalibrationDoneActivity$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, final com.braneto.android.calibration.activity.CalibrationDoneActivity target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.calibrationImageView, "field 'calibrationImageView'");
        target.calibrationImageView = (ImageView) view;
        view = finder.findRequiredView(source, R.id.doneButton, "method 'doneButtonPressed'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.doneButtonPressed();
            }
        });
    }

    public static void reset(com.braneto.android.calibration.activity.CalibrationDoneActivity target) {
        target.calibrationImageView = null;
    }
}

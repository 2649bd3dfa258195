/*
 * Binds the views and button handlers declared in the compare activity's layout onto that
 * activity. inject looks up each view by id from the source and stores it in a package-visible
 * field of the target, then attaches click listeners that forward to the activity's button
 * methods. reset clears only the stored view fields; the button listeners are never stored in
 * fields, so nothing there needs clearing.
 */
package com.braneto.android.calibration.activity;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.braneto.android.R;
import com.braneto.android.renderer.BublRendererView;
import com.braneto.android.util.UnifiedTouchView;

public class CalibrationCompareActivity$$ViewInjector {
    /**
     * findRequiredView throws when the id is not found in the source, and the quoted description
     * is used in that error; each cast throws ClassCastException if the layout declares a
     * different view type for that id.
     */
    public static void inject(ButterKnife.Finder finder, final com.braneto.android.calibration.activity.CalibrationCompareActivity target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.topProgressBar, "field 'topProgressBar'");
        target.topProgressBar = (ProgressBar) view;
        view = finder.findRequiredView(source, R.id.bottomProgressBar, "field 'bottomProgressBar'");
        target.bottomProgressBar = (ProgressBar) view;
        view = finder.findRequiredView(source, R.id.topRendererView, "field 'topRendererView'");
        target.topRendererView = (BublRendererView) view;
        view = finder.findRequiredView(source, R.id.bottomRendererView, "field 'bottomRendererView'");
        target.bottomRendererView = (BublRendererView) view;
        view = finder.findRequiredView(source, R.id.unifiedTouchView, "field 'unifiedTouchView'");
        target.unifiedTouchView = (UnifiedTouchView) view;
        view = finder.findRequiredView(source, R.id.buttonsLayout, "field 'buttonsLayout'");
        target.buttonsLayout = (LinearLayout) view;
        view = finder.findRequiredView(source, R.id.bottomTextView, "field 'bottomTextView'");
        target.bottomTextView = (TextView) view;
        // The buttons are looked up but not kept in fields, so the listener, which captures
        // target, is the only link from the view back to the activity.
        view = finder.findRequiredView(source, R.id.cancelButton, "method 'cancelButtonPressed'");
        // DebouncingOnClickListener ignores clicks that arrive in quick succession, so a double
        // tap does not run cancelButtonPressed twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.cancelButtonPressed();
            }
        });
        view = finder.findRequiredView(source, R.id.retryButton, "method 'retryButtonPressed'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.retryButtonPressed();
            }
        });
        view = finder.findRequiredView(source, R.id.acceptButton, "method 'acceptButtonPressed'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.acceptButtonPressed();
            }
        });
    }

    /**
     * Must run only after inject; afterwards any use of these fields by the activity would hit
     * null.
     */
    public static void reset(com.braneto.android.calibration.activity.CalibrationCompareActivity target) {
        target.topProgressBar = null;
        target.bottomProgressBar = null;
        target.topRendererView = null;
        target.bottomRendererView = null;
        target.unifiedTouchView = null;
        target.buttonsLayout = null;
        target.bottomTextView = null;
    }
}

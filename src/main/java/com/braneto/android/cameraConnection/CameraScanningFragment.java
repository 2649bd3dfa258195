/*
 * Shows a fragment whose single image pulses forever as a scanning indicator. onCreateView
 * inflates the layout, binds the image through Butter Knife, then starts three animators on it
 * that fade its alpha and shrink it on both axes in step.
 */
package com.braneto.android.cameraConnection;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.braneto.android.R;

public class CameraScanningFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.camera_scanning_fragment, container, false);

        // Must run before initialize, since cameraScanning stays null until the injector fills it.
        ButterKnife.inject(this, rootView);


        initialize();

        return rootView;
    }

    @InjectView(R.id.camera_scanning) ImageView cameraScanning;


    void initialize() {
        // Milliseconds per half cycle: with REVERSE each animator goes from 1 to its end value in
        // 1000 ms and back in another 1000, so one full pulse takes 2 seconds.
        final int animationDuration = 1000;

        // Add blinking animation
        ObjectAnimator animBlink = ObjectAnimator.ofFloat(cameraScanning, "alpha", 1f, 0.5f);
        // INFINITE with REVERSE swings alpha between 1 and 0.5 for as long as the animator runs.
        animBlink.setRepeatCount(ValueAnimator.INFINITE);
        animBlink.setRepeatMode(ValueAnimator.REVERSE);
        animBlink.setDuration(animationDuration);
        animBlink.start();

        // Add vertical scaling change
        ObjectAnimator animScaleY = ObjectAnimator.ofFloat(cameraScanning, "scaleY", 1f, 0.8f);
        animScaleY.setRepeatCount(ValueAnimator.INFINITE);
        animScaleY.setRepeatMode(ValueAnimator.REVERSE);
        animScaleY.setDuration(animationDuration);
        animScaleY.start();

        // Add horizontal scaling change
        ObjectAnimator animScaleX = ObjectAnimator.ofFloat(cameraScanning, "scaleX", 1f, 0.8f);
        animScaleX.setRepeatCount(ValueAnimator.INFINITE);
        animScaleX.setRepeatMode(ValueAnimator.REVERSE);
        animScaleX.setDuration(animationDuration);
        animScaleX.start();
    }
}

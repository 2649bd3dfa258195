/*
 * Shows two HTML-formatted explanation texts and an image that cross-fades between two drawables
 * in a loop, then opens the steps screen when next is pressed. onCreate inflates the layout,
 * injects the views and starts the loop with switchImage. Each switchImage call builds new
 * fade-out and fade-in sets: the fade-out waits, swaps the drawable when it ends and starts the
 * fade-in, and the end of the fade-in calls switchImage again. The boolean field carries which
 * drawable was set last from one cycle to the next.
 */
package com.braneto.android.calibration.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.braneto.android.R;
import com.braneto.android.base.BublBaseActivity;

public class CalibrationInstructionsExplanationActivity extends BublBaseActivity {

    TextView whatIsTextView;

    TextView whyWouldTextView;

    ImageView calibrationImageView;

    /**
     * True after the top drawable was set, false after the front one; it starts false, so the
     * first swap sets the top drawable.
     */
    private boolean calibrationImageStateChanged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibration_instructions_explanation);

        // Must run before the view fields are used below; until then they are null.
        ButterKnife.inject(this);

        whatIsTextView.setText(Html.fromHtml(getString(R.string.calibration_instructions_what_is)));
        whyWouldTextView.setText(Html.fromHtml(getString(R.string.calibration_instructions_why_would)));

        // Starts the first of the repeating image swaps.
        switchImage();
    }

    private void switchImage() {
        Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);

        // Passing true makes the child animations use the set's interpolator, so the fade-in
        // decelerates and the fade-out accelerates.
        AnimationSet animationIn = new AnimationSet(true);
        animationIn.setInterpolator(new DecelerateInterpolator());
        animationIn.setDuration(350);
        animationIn.addAnimation(fadeInAnimation);

        AnimationSet animationOut = new AnimationSet(true);
        animationOut.setInterpolator(new AccelerateInterpolator());
        animationOut.setDuration(350);
        animationOut.addAnimation(fadeOutAnimation);
        // One full cycle takes 5250 ms of visible image, plus a 350 ms fade-out and a 350 ms
        // fade-in, which is 5950 ms per swap.
        animationOut.setStartOffset(5250);
        animationOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Flips the state on each swap, so the drawables alternate: top, front, top, and
                // so on.
                if (calibrationImageStateChanged) {
                    calibrationImageStateChanged = false;
                    calibrationImageView.setImageDrawable(getResources().getDrawable(R.drawable.calibration_front));
                } else {
                    calibrationImageStateChanged = true;
                    calibrationImageView.setImageDrawable(getResources().getDrawable(R.drawable.calibration_top));
                }
                // animationIn's listener is attached further down, but before animationOut is
                // started, so it is in place by the time this callback runs.
                calibrationImageView.startAnimation(animationIn);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animationIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Calling switchImage from the end callback, rather than in a loop, starts the
                // next cycle only once the fade-in has finished.
                switchImage();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        calibrationImageView.startAnimation(animationOut);
    }

    /**
     * Pushes the steps screen on top of this one, so back returns here.
     */
    protected void nextButtonPressed() {
        Intent intent = new Intent(this, CalibrationInstructionsStepsActivity.class);
        startActivity(intent);
    }
}

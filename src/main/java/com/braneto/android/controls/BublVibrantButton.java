/*
 * Implements a circular button that cycles through two or three image states, each shown in one
 * child ImageView. The images and the state count come from XML attributes read once at
 * construction. A switch first marks the button as Animating, so further attempts are refused. It
 * then either swaps the image at once, or fades and slides the old image out to the right, swaps
 * it, and slides the new one in from the left, storing the real state when the out animation ends.
 * dispatchDraw clips the child image to a circle.
 */
package com.braneto.android.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.braneto.android.R;

public class BublVibrantButton extends RelativeLayout {

    private ImageView imageView;

    private Drawable state0Image;
    private Drawable state1Image;
    private Drawable state2Image;
    /**
     * Read from the stateCount attribute, default 2; attemptSwitchState defines cycles only for 2
     * and 3, and any value below 2 blocks every switch.
     */
    private int numberOfStates;

    /**
     * Starts at State0 to match the image set in init; Animating is a passing value that blocks
     * attemptSwitchState until the new state is stored.
     */
    private BublVibrantButtonState state = BublVibrantButtonState.State0;

    /**
     * Told whether a switch started and which state it targets; on refusal the state passed is
     * State0 whatever the current state is.
     */
    public interface CallbackBublVibrantButtonSwitchState {
      public void invoke(boolean success, BublVibrantButtonState newState);
    }

    public enum BublVibrantButtonState {
      State0,
      State1,
      State2,
      Animating
    }

    public BublVibrantButton(Context context) {
        super(context);
    }

    public BublVibrantButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(attrs);
    }

    public BublVibrantButtonState getState() {
      return this.state;
    }

    private void init(AttributeSet attrs) {
        // The styled array must be recycled after the last read below; getDrawable gives null for
        // an image attribute that is not set.
        TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.BublVibrantButton);

        // Get images for different states
        this.state0Image = attributes.getDrawable(R.styleable.BublVibrantButton_state0Image);
        this.state1Image = attributes.getDrawable(R.styleable.BublVibrantButton_state1Image);
        this.state2Image = attributes.getDrawable(R.styleable.BublVibrantButton_state2Image);

        // Get number of different states of this button
        this.numberOfStates = attributes.getInt(R.styleable.BublVibrantButton_stateCount, 2);

        attributes.recycle();

        // Set background image
        this.setBackgroundResource(R.drawable.bubl_button_color_selector_rounded);

        // Init and create image view
        this.imageView = new ImageView(this.getContext());
        // The image fills the whole layout, and CENTER_INSIDE shrinks larger images to fit without
        // enlarging smaller ones.
        RelativeLayout.LayoutParams imageLayoutContrains = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        this.imageView.setLayoutParams(imageLayoutContrains);
        this.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        this.addView(this.imageView);

        // Set state0 image
        this.imageView.setImageDrawable(this.state0Image);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Clip children to a circle
        Path clipPath = new Path();
        // Saving and restoring to this count keeps the clip from affecting whatever the parent
        // draws after this view.
        int restoreTo = canvas.save();
        // The circle is centred in the view and its radius follows the width only, e.g. 120x100
        // gives centre (60, 50) and radius 60; only children are clipped, since the background is
        // drawn before dispatchDraw.
        clipPath.addCircle(this.getWidth()/2, this.getHeight()/2, this.getWidth()/2, Path.Direction.CW);
        canvas.clipPath(clipPath);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(restoreTo);
    }

    /**
     * Advances one step through the cycle: with three states 0 to 1 to 2 to 0, with two states 0
     * to 1 to 0. The callback reports success as soon as the switch begins, before any animation
     * finishes.
     */
    public synchronized void attemptSwitchState(final CallbackBublVibrantButtonSwitchState callback) {
        if (this.state != BublVibrantButtonState.Animating && this.numberOfStates >= 2) {
          BublVibrantButtonState newState = BublVibrantButtonState.State0;
          Drawable newImage = null;

            if (this.state == BublVibrantButtonState.State0) {
              newState = BublVibrantButtonState.State1;
              newImage = this.state1Image;
            }

            // These checks read the field, which does not change until after them, so one call
            // moves exactly one step and never chains 1 to 2 to 0.
            if (this.numberOfStates == 3) {
                if (this.state == BublVibrantButtonState.State1) {
                  newState = BublVibrantButtonState.State2;
                  newImage = this.state2Image;
                }
                if (this.state == BublVibrantButtonState.State2) {
                  newState = BublVibrantButtonState.State0;
                  newImage = this.state0Image;
                }
            } else if (this.numberOfStates == 2 && this.state == BublVibrantButtonState.State1) {
              newState = BublVibrantButtonState.State0;
              newImage = this.state0Image;
            }
            // Set before the switch starts so that a repeated call is refused until the new state
            // is stored.
            this.state = BublVibrantButtonState.Animating;

            this.switchToState(newState, newImage, true);

            if (callback != null) {
              callback.invoke(true, newState);
            }
        } else {
          if (callback != null) {
            callback.invoke(false, BublVibrantButtonState.State0);
          }
        }
    }

    /**
     * Jumps straight to the given state. A request for the current state is ignored, and an
     * animated request is refused while Animating, but a non-animated one still goes ahead; no
     * result is reported.
     */
    public synchronized void switchToState(BublVibrantButtonState newState, boolean animated) {
      if (newState != this.state && (!animated || this.state != BublVibrantButtonState.Animating) && this.numberOfStates >= 2) {
        Drawable newImage = null;

        if (newState == BublVibrantButtonState.State0) {
            newImage = this.state0Image;
        } else if (newState == BublVibrantButtonState.State1) {
            newImage = this.state1Image;
        } else if (newState == BublVibrantButtonState.State2) {
            newImage = this.state2Image;
        }
        this.state = BublVibrantButtonState.Animating;

        this.switchToState(newState, newImage, animated);
      }
    }

    /**
     * Performs the visible change; callers set state to Animating first, and this method writes
     * only the final state.
     */
    private synchronized void switchToState(final BublVibrantButtonState newState, final Drawable newStateImage, boolean animated) {
        if (animated) {
          // Create animations
          AlphaAnimation alphaIn = new AlphaAnimation(0.0f, 1.0f );
          AlphaAnimation alphaOut = new AlphaAnimation(1.0f, 0.0f);
          // Offsets are in pixels from the view's own position: with a 200-pixel-wide image the
          // out animation moves from 1 to 200 and the in animation from -200 to 1.
          TranslateAnimation translateIn = new TranslateAnimation(- this.imageView.getWidth(), 1.0f, 0.0f, 0.0f);
          TranslateAnimation translateOut = new TranslateAnimation(1.0f, this.imageView.getWidth(), 0.0f, 0.0f);

          // Combine transparency and translate animation
          final AnimationSet animationIn = new AnimationSet(true);
          animationIn.setInterpolator(new DecelerateInterpolator());
          animationIn.setDuration(175);
          animationIn.addAnimation(alphaIn);
          animationIn.addAnimation(translateIn);

          final AnimationSet animationOut = new AnimationSet(true);
          animationOut.setInterpolator(new AccelerateInterpolator());
          animationOut.setDuration(175);
          animationOut.addAnimation(alphaOut);
          animationOut.addAnimation(translateOut);

          // Switch image after out animation
          animationOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            // The image is swapped while it is invisible, and state leaves Animating here as the
            // in animation starts, not when it ends, so a new switch may begin during the
            // slide-in.
            @Override
            public void onAnimationEnd(Animation animation) {
              // Switch image
              BublVibrantButton.this.imageView.setImageDrawable(newStateImage);

              // Start in animation
              BublVibrantButton.this.imageView.startAnimation(animationIn);

              // Switch to new state
              BublVibrantButton.this.state = newState;
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
          });

          // Start out animation
          this.imageView.startAnimation(animationOut);
        } else {
          // If animation was not enabled, switch image and state immediately
          this.imageView.setImageDrawable(newStateImage);

          // Switch to new state
          this.state = newState;
        }
    }
}

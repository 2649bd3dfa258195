/*
 * Stand-in for the Cardboard VR toolkit's CardboardView (com.google.vrtoolkit.cardboard), which no
 * registry here serves: a plain GLSurfaceView that keeps the two settings the app turns off.
 */
package com.google.vrtoolkit.cardboard;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class CardboardView extends GLSurfaceView {

    private boolean distortionCorrectionEnabled = true;
    private boolean settingsButtonEnabled = true;

    public CardboardView(Context context) {
        super(context);
    }

    public CardboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDistortionCorrectionEnabled(boolean enabled) {
        distortionCorrectionEnabled = enabled;
    }

    public void setSettingsButtonEnabled(boolean enabled) {
        settingsButtonEnabled = enabled;
    }
}

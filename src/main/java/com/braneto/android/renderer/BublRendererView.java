package com.braneto.android.renderer;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Renders spherical images captured with a Bubl camera rig. This mixes together frames
 * from the camera to create a spherical view within the Android view hierarchy.
 */
@SuppressWarnings({"unused"})
public class BublRendererView extends GLSurfaceView {
    /** Renderer delegate */
    protected BublViewRenderer viewRenderer;

    /** Create renderer view with specified context */
    public BublRendererView(Context context) {
        this(context, null);
    }

    /** Create renderer view with specified context and attributes */
    public BublRendererView(Context context, AttributeSet attrs) {
        super(context, attrs);

        /* setup renderer */
        if (!this.isInEditMode()) {
            // In the layout editor no renderer is created, and viewRenderer stays null.
            this.viewRenderer = new BublViewRenderer(context, this);
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent me) {
        // All touch handling is delegated, and the renderer's return value decides whether the
        // event is consumed.
        return this.viewRenderer.onTouchEvent(me);
    }
    
    /** Get view renderer */
    public BublViewRenderer getViewRenderer() {
        // Null when the view was created in edit mode.
        return this.viewRenderer;
    }

}

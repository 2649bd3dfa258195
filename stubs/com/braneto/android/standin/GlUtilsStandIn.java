package com.braneto.android.standin;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for android.opengl.GLUtils' upload of a Bitmap into a GL texture, whose native part
 * can't run under Robolectric (no GPU). A plain Robolectric shadow that renders nothing: the upload
 * reports success (0) and stores no pixels. Registered in src/test/resources/robolectric.properties,
 * so the tests and the start command use it.
 */
@Implements(GLUtils.class)
public class GlUtilsStandIn {
    @Implementation
    protected static int native_texImage2D(int target, int level, int internalformat, Bitmap bitmap, int type, int border) {
        return 0;
    }
}

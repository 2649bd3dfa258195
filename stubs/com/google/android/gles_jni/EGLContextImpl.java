package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

/**
 * Stand-in for the platform's EGL context handle under Robolectric, which has no EGL or GL. The
 * platform class builds its GL 1.x interface (GLImpl, native) in its constructor, and EGL10's own
 * constant EGL_NO_CONTEXT is one of these, so EGL10 can't even load on the JVM; Robolectric never
 * loads javax.* (EGL10) in its sandbox, so no shadow can help, and this copy sits ahead of
 * android-all on the class path instead. It renders nothing: a context is only its handle, and it
 * has no GL 1.x interface (getGL() is null); GL ES 2.0 calls go through GLES20 and its stand-in.
 */
public class EGLContextImpl extends EGLContext {
    long mEGLContext;

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    @Override
    public GL getGL() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return mEGLContext == ((EGLContextImpl) o).mEGLContext;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(mEGLContext);
    }
}

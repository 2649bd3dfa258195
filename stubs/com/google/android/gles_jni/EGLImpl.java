package com.google.android.gles_jni;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Stand-in for the platform's EGL 1.0 implementation (the EGL10 that EGLContext.getEGL() returns)
 * under Robolectric, which has no EGL: the platform class is native, and Robolectric never loads
 * javax.* (EGLContext, EGL10) in its sandbox, so they reach this class outside it, where no shadow
 * applies; this copy sits ahead of android-all on the class path instead. A plain stand-in that
 * renders nothing: one display; a config that has the attributes it was chosen with; contexts and
 * window, pbuffer or pixmap surfaces that are only handles; a current display, surfaces and
 * context per thread. Every call succeeds.
 */
public class EGLImpl implements EGL10 {
    private static final long DISPLAY = 1;
    private static final AtomicLong handles = new AtomicLong(DISPLAY);
    /** attribute lists that configs, contexts and surfaces were made with, by handle */
    private static final Map<Long, int[]> attributes = new ConcurrentHashMap<>();
    /** display, draw surface, read surface and context current on each thread */
    private static final ThreadLocal<Object[]> current = ThreadLocal.withInitial(EGLImpl::released);

    private static Object[] released() {
        return new Object[] { EGL_NO_DISPLAY, EGL_NO_SURFACE, EGL_NO_SURFACE, EGL_NO_CONTEXT };
    }

    private static long create(int[] attribList) {
        long handle = handles.incrementAndGet();
        attributes.put(handle, attribList == null ? new int[] { EGL_NONE } : attribList.clone());
        return handle;
    }

    /** Value of name in the attribute list of handle, 0 if absent */
    private static int attribute(long handle, int name) {
        int[] list = attributes.getOrDefault(handle, new int[] { EGL_NONE });
        for (int i = 0; i + 1 < list.length && list[i] != EGL_NONE; i += 2) {
            if (list[i] == name) return list[i + 1];
        }
        return 0;
    }

    @Override
    public EGLDisplay eglGetDisplay(Object nativeDisplay) {
        return new EGLDisplayImpl(DISPLAY);
    }

    @Override
    public boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
        if (majorMinor != null) {
            majorMinor[0] = 1;
            majorMinor[1] = 4;
        }
        return true;
    }

    @Override
    public boolean eglTerminate(EGLDisplay display) {
        return true;
    }

    @Override
    public String eglQueryString(EGLDisplay display, int name) {
        return name == EGL_VERSION ? "1.4" : "";
    }

    @Override
    public boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize, int[] numConfig) {
        if (configs != null && configSize > 0) configs[0] = new EGLConfigImpl(create(attribList));
        if (numConfig != null) numConfig[0] = 1;
        return true;
    }

    @Override
    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int configSize, int[] numConfig) {
        return eglChooseConfig(display, null, configs, configSize, numConfig);
    }

    @Override
    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        value[0] = attribute(((EGLConfigImpl) config).get(), attribute);
        return true;
    }

    @Override
    public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList) {
        return new EGLContextImpl(create(attribList));
    }

    @Override
    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
        value[0] = attribute(((EGLContextImpl) context).mEGLContext, attribute);
        return true;
    }

    @Override
    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        return true;
    }

    @Override
    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribList) {
        return new EGLSurfaceImpl(create(attribList));
    }

    @Override
    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribList) {
        return new EGLSurfaceImpl(create(attribList));
    }

    @Override
    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object nativePixmap, int[] attribList) {
        return new EGLSurfaceImpl(create(attribList));
    }

    @Override
    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
        value[0] = attribute(((EGLSurfaceImpl) surface).mEGLSurface, attribute);
        return true;
    }

    @Override
    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        return true;
    }

    @Override
    public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        current.set(context == null || EGL_NO_CONTEXT.equals(context)
                ? released() : new Object[] { display, draw, read, context });
        return true;
    }

    @Override
    public EGLContext eglGetCurrentContext() {
        return (EGLContext) current.get()[3];
    }

    @Override
    public EGLDisplay eglGetCurrentDisplay() {
        return (EGLDisplay) current.get()[0];
    }

    @Override
    public EGLSurface eglGetCurrentSurface(int readdraw) {
        return (EGLSurface) current.get()[readdraw == EGL_DRAW ? 1 : 2];
    }

    @Override
    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        return true;
    }

    @Override
    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object nativePixmap) {
        return true;
    }

    @Override
    public boolean eglWaitGL() {
        return true;
    }

    @Override
    public boolean eglWaitNative(int engine, Object bindTarget) {
        return true;
    }

    @Override
    public boolean eglReleaseThread() {
        current.remove();
        return true;
    }

    @Override
    public int eglGetError() {
        return EGL_SUCCESS;
    }
}

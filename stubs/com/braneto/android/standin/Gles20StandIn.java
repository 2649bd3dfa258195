package com.braneto.android.standin;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for OpenGL ES 2.0 (android.opengl.GLES20) under Robolectric, which has no GPU. A plain
 * Robolectric shadow that renders nothing: it answers the queries that the app's GL code makes as
 * a GL would (object names from glGen and glCreate, shaders compile and programs link, uniform and
 * bound attribute locations, the maximum texture size, a complete framebuffer), and every other
 * call (draws, clears, uploads, state) does nothing; glReadPixels leaves the buffer as it is. It
 * takes the place of Robolectric's own GLES20 shadow. Registered in
 * src/test/resources/robolectric.properties, so the tests and the start command use it.
 */
@Implements(GLES20.class)
public class Gles20StandIn {
    private static final int MAX_TEXTURE_SIZE = 4096;
    private static final AtomicInteger names = new AtomicInteger();
    private static final Map<Integer, Map<String, Integer>> uniforms = new ConcurrentHashMap<>();
    private static final Map<Integer, Map<String, Integer>> attributes = new ConcurrentHashMap<>();

    private static void generate(int n, int[] names, int offset) {
        for (int i = 0; i < n; i++) names[offset + i] = Gles20StandIn.names.incrementAndGet();
    }

    @Implementation
    protected static void glGenTextures(int n, int[] textures, int offset) {
        generate(n, textures, offset);
    }

    @Implementation
    protected static void glGenFramebuffers(int n, int[] framebuffers, int offset) {
        generate(n, framebuffers, offset);
    }

    @Implementation
    protected static void glGenRenderbuffers(int n, int[] renderbuffers, int offset) {
        generate(n, renderbuffers, offset);
    }

    @Implementation
    protected static void glGenBuffers(int n, int[] buffers, int offset) {
        generate(n, buffers, offset);
    }

    @Implementation
    protected static int glCreateShader(int type) {
        return names.incrementAndGet();
    }

    @Implementation
    protected static int glCreateProgram() {
        return names.incrementAndGet();
    }

    @Implementation
    protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
        params[offset] = pname == GLES20.GL_COMPILE_STATUS ? GLES20.GL_TRUE : 0;
    }

    @Implementation
    protected static String glGetShaderInfoLog(int shader) {
        return "";
    }

    @Implementation
    protected static void glGetProgramiv(int program, int pname, int[] params, int offset) {
        params[offset] = (pname == GLES20.GL_LINK_STATUS || pname == GLES20.GL_VALIDATE_STATUS) ? GLES20.GL_TRUE : 0;
    }

    @Implementation
    protected static String glGetProgramInfoLog(int program) {
        return "";
    }

    @Implementation
    protected static void glBindAttribLocation(int program, int index, String name) {
        attributes.computeIfAbsent(program, p -> new ConcurrentHashMap<>()).put(name, index);
    }

    @Implementation
    protected static int glGetAttribLocation(int program, String name) {
        Integer location = attributes.getOrDefault(program, Map.of()).get(name);
        return location == null ? -1 : location;
    }

    @Implementation
    protected static int glGetUniformLocation(int program, String name) {
        Map<String, Integer> locations = uniforms.computeIfAbsent(program, p -> new ConcurrentHashMap<>());
        synchronized (locations) {
            return locations.computeIfAbsent(name, n -> locations.size());
        }
    }

    @Implementation
    protected static int glCheckFramebufferStatus(int target) {
        return GLES20.GL_FRAMEBUFFER_COMPLETE;
    }

    @Implementation
    protected static void glGetIntegerv(int pname, int[] params, int offset) {
        if (pname == GLES20.GL_MAX_TEXTURE_SIZE) params[offset] = MAX_TEXTURE_SIZE;
    }
}

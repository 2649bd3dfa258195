package com.braneto.android.renderer.gl;

import android.opengl.GLES20;

import java.util.Map;

public class Shader {
    protected int shader;
    protected int type;

    public Shader(int type) {
        this.type = type;
        this.shader = GLES20.glCreateShader(type);
    }

    /**
     * Returns false on failure, and error() then holds the log.
     */
    public boolean compile(String source) {
        GLES20.glShaderSource(this.shader, source);
        GLES20.glCompileShader(this.shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(this.shader, GLES20.GL_COMPILE_STATUS, status, 0);
        return status[0] != 0;
    }

    public String error() {
        return GLES20.glGetShaderInfoLog(this.shader);
    }

    public void destroy() {
        GLES20.glDeleteShader(this.shader);
    }

    public int getShader() {
        return this.shader;
    }

    public int getType() {
        return this.type;
    }

    /**
     * Each define is put ahead of the text built so far, so the output lists them in reverse map
     * order before all of the source. A source that needs #version first would lose that. A null
     * map returns the source as given.
     */
    static public String sourceDefines(String source, Map<String, String> defines) {
        if (defines != null) {
            for (Map.Entry<String, String> define : defines.entrySet()) {
                source = String.format("#define %s %s\n", define.getKey(), define.getValue()) + source;
            }
        }
        return source;
    }
}

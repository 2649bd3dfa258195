package com.braneto.android.renderer.gl;

import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Owns every attached shader. destroy() deletes them along with the program.
 */
public class ShaderProgram {
    protected int program;
    protected Collection<Shader> shaders;
    protected Map<String, Integer> attributeBindings;
    protected ArrayList<Integer> uniformLocations;

    public ShaderProgram() {
        this.shaders = new ArrayList<>();
        this.uniformLocations = new ArrayList<>();
        this.attributeBindings = new HashMap<>();
        this.program = GLES20.glCreateProgram();
    }

    public void attachShader(Shader shader) {
        this.shaders.add(shader);
        GLES20.glAttachShader(this.program, shader.getShader());
    }

    public void detachShader(Shader shader) {
        this.shaders.remove(shader);
        GLES20.glDetachShader(this.program, shader.getShader());
    }

    /**
     * Bindings set after this call take effect only at the next link().
     */
    public boolean link() {
        // Attribute bindings only take effect on the next link, so apply them first.
        for (String name : attributeBindings.keySet()) {
            GLES20.glBindAttribLocation(this.program, attributeBindings.get(name), name);
        }
        GLES20.glLinkProgram(this.program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(this.program, GLES20.GL_LINK_STATUS, status, 0);
        return status[0] != 0;
    }

    public String error() {
        return GLES20.glGetProgramInfoLog(this.program);
    }

    public void bind() {
        GLES20.glUseProgram(this.program);
    }

    public void unbind() {
        GLES20.glUseProgram(0);
    }

    /**
     * Attached shaders are deleted too, even if another program also uses them.
     */
    public void destroy() {
        GLES20.glDeleteProgram(this.program);
        this.program = 0;
        for (Shader shader : this.shaders) {
            shader.destroy();
        }
    }

    public int getAttributeLocation(String name) {
        return GLES20.glGetAttribLocation(this.program, name);
    }

    /**
     * The index is only recorded and applied at the next link(). Setting the same name again
     * replaces its index.
     */
    public void setAttributeLocation(int index, String name) {
        this.attributeBindings.put(name, index);
    }

    public int getUniformLocation(String name) {
        return GLES20.glGetUniformLocation(this.program, name);
    }

    /**
     * sid is a slot chosen by the caller. Slots below it that were never set hold 0. The location
     * is queried now, so the program must already be linked. A name that is not found gives -1.
     */
    public void setUniformLocation(int sid, String name) {
        while (this.uniformLocations.size() <= sid) {
            this.uniformLocations.add(0);
        }
        this.uniformLocations.set(sid, getUniformLocation(name));
    }

    /**
     * A sid beyond the list throws IndexOutOfBoundsException.
     */
    public int getUniformLocation(int sid) {
        return this.uniformLocations.get(sid);
    }

    /**
     * Only 9 (mat3) or 16 (mat4) floats are accepted, read column-major since transpose is false.
     * Any other length throws. Like every setUniform, this writes to the program in use, so bind()
     * must come first.
     */
    public void setUniform(int sid, float[] mTransformM) {
        if (mTransformM.length == 9) {
            GLES20.glUniformMatrix3fv(getUniformLocation(sid), 1, false, FloatBuffer.wrap(mTransformM));
        } else if (mTransformM.length == 16) {
            GLES20.glUniformMatrix4fv(getUniformLocation(sid), 1, false, FloatBuffer.wrap(mTransformM));
        } else {
            throw new RuntimeException("unknown matrix size for ShaderProgram.setUniform");
        }

    }

    public void setUniform(int sid, int x) {
        GLES20.glUniform1i(getUniformLocation(sid), x);
    }

    public void setUniform(int sid, float x) {
        GLES20.glUniform1f(getUniformLocation(sid), x);
    }

    public void setUniform(int sid, float x, float y) {
        GLES20.glUniform2f(getUniformLocation(sid), x, y);
    }

    public void setUniform(int sid, float x, float y, float z) {
        GLES20.glUniform3f(getUniformLocation(sid), x, y, z);
    }

    public void setUniform(int sid, float x, float y, float z, float w) {
        GLES20.glUniform4f(getUniformLocation(sid), x, y, z, w);
    }

    public int getProgram() {
        return this.program;
    }

    public Collection<Shader> getShaders() {
        return this.shaders;
    }
}

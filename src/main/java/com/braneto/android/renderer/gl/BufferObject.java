package com.braneto.android.renderer.gl;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

/**
 * Wraps a GL buffer name. The target defaults to GL_ARRAY_BUFFER. destroy() deletes the name only
 * when owned is true.
 */
public class BufferObject {
    protected int bufferObject;
    protected boolean owned;
    protected int size;
    protected int target;

    public BufferObject() {
        this(false);
    }

    public BufferObject(boolean create) {
        this.target = GLES20.GL_ARRAY_BUFFER;
        if (create) {
            create();
        }
    }

    public BufferObject(int size) {
        this.target = GLES20.GL_ARRAY_BUFFER;
        create();
        setData(null, size);
    }

    /**
     * The size is in bytes, so a float counts 4 and a short 2. The buffer is unbound afterwards,
     * leaving 0 bound on the target.
     */
    public BufferObject(float[] data, int target) {
        this.target = target;
        create();
        setData(FloatBuffer.wrap(data), data.length * 4);
        unbind();
    }

    public BufferObject(short[] data, int target) {
        this.target = target;
        create();
        setData(ShortBuffer.wrap(data), data.length * 2);
        unbind();
    }

    public void bind() {
        GLES20.glBindBuffer(this.target, this.bufferObject);
    }

    public void unbind() {
        GLES20.glBindBuffer(this.target, 0);
    }

    public void setData(Buffer data, int size) {
        setData(data, size, GLES20.GL_STATIC_DRAW);
    }

    /**
     * At an unchanged size, storage is kept and only overwritten, so the hint is ignored and null
     * data does nothing. Any other size reallocates storage. With null data the contents are left
     * unset.
     */
    public void setData(Buffer data, int size, int hint) {
        if (size == this.size) {
            if (data != null) {
                setSubData(data, 0, size);
            }
        } else {
            bind();
            GLES20.glBufferData(this.target, size, data, hint);
            this.size = size;
        }
    }

    public void setSubData(Buffer data, int offset, int size) {
        bind();
        GLES20.glBufferSubData(this.target, offset, size, data);
    }

    /**
     * The previous owned name is deleted first so it is not leaked. The new name has no storage
     * yet, so the next setData allocates it.
     */
    public void create() {
        destroy();
        int[] name = new int[1];
        GLES20.glGenBuffers(1, IntBuffer.wrap(name));
        this.owned = true;
        this.bufferObject = name[0];
        this.size = 0;
    }

    /**
     * A name that is not owned is left untouched and kept.
     */
    public void destroy() {
        if (this.owned) {
            if (this.bufferObject != 0) {
                GLES20.glDeleteBuffers(1, IntBuffer.wrap(new int[]{this.bufferObject}));
            }
            this.bufferObject = 0;
        }
    }

    public int getBufferObject() {
        return this.bufferObject;
    }

    /**
     * Any owned name held before is deleted before the new one is stored.
     */
    public void setBufferObject(int value, boolean owned) {
        destroy();
        this.bufferObject = value;
        this.owned = owned;
    }

    public boolean isOwned() {
        return this.owned;
    }

    public int getSize() {
        return this.size;
    }

    public void setSize(int value) {
        setSize(value, GLES20.GL_STATIC_DRAW);
    }

    public void setSize(int value, int hint) {
        setData(null, value, hint);
    }

    public int getTarget() {
        return this.target;
    }

    public void setTarget(int value) {
        this.target = value;
    }
}

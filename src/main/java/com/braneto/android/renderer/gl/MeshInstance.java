package com.braneto.android.renderer.gl;

import android.opengl.GLES20;

public class MeshInstance {
    protected ArrayObject arrayObject;
    protected int mode;
    protected int indexCount;
    protected int indexType;

    /**
     * Triangles and unsigned short indices are the defaults, matching the short indices that
     * BublSphereMesh produces.
     */
    public MeshInstance() {
        this.mode = GLES20.GL_TRIANGLES;
        this.indexType = GLES20.GL_UNSIGNED_SHORT;
    }

    public ArrayObject getArrayObject() {
        return this.arrayObject;
    }

    public void setArrayObject(ArrayObject value) {
        this.arrayObject = value;
    }

    public int getMode() {
        return this.mode;
    }

    public void setMode(int value) {
        this.mode = value;
    }

    public int getIndexCount() {
        return this.indexCount;
    }

    public void setIndexCount(int value) {
        this.indexCount = value;
    }

    public int getIndexType() {
        return this.indexType;
    }

    public void setIndexType(int value) {
        this.indexType = value;
    }

    /**
     * Offset 0 reads from the start of the index buffer bound by the array object. An arrayObject
     * must be set. With an index count of 0, nothing is drawn.
     */
    public void draw() {
        this.arrayObject.bind();
        GLES20.glDrawElements(this.mode, this.indexCount, this.indexType, 0);
        this.arrayObject.unbind();
    }

    /**
     * ArrayObject.destroy() is empty.
     */
    public void destroy() {
        this.arrayObject.destroy();
    }
}

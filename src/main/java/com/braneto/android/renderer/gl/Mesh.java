package com.braneto.android.renderer.gl;

import android.opengl.GLES20;

public class Mesh {
    protected int mode;

    protected ArrayObject.VertexAttribute vertexBuffer;
    protected ArrayObject.VertexAttribute textureBuffer;
    protected ArrayObject.VertexAttribute indexBuffer;

    /**
     * Vertices go to location 0, texture coordinates to location 1 and indices to the reserved key
     * -1.
     */
    public MeshInstance instantiate() {
        MeshInstance instance = new MeshInstance();
        ArrayObject arrayObject = new ArrayObject();
        arrayObject.create();
        arrayObject.bind();

        if (this.vertexBuffer != null) {
            arrayObject.setVertexAttribute(0, this.vertexBuffer);
        }
        if (this.textureBuffer != null) {
            arrayObject.setVertexAttribute(1, this.textureBuffer);
        }

        instance.setMode(mode);
        if (this.indexBuffer != null) {
            arrayObject.setVertexAttribute(-1, this.indexBuffer);
            this.indexBuffer.getBuffer().bind();
            // Count = buffer bytes / (components × bytes per component). A 600-byte buffer of 1 ×
            // GL_UNSIGNED_SHORT gives 300 indices.
            instance.setIndexCount(this.indexBuffer.getBuffer().getSize() / (this.indexBuffer.getSize() * glsizeof(indexBuffer.getType())));
            instance.setIndexType(this.indexBuffer.getType());
        }

        // Disables locations 0 and 1 but leaves the buffers bound.
        arrayObject.unbind();
        instance.setArrayObject(arrayObject);
        return instance;
    }

    /**
     * VertexAttribute.destroy() is empty, so no GL buffer is deleted here.
     */
    public void destroy() {
        if (this.vertexBuffer != null) {
            this.vertexBuffer.destroy();
        }
        if (this.textureBuffer != null) {
            this.textureBuffer.destroy();
        }
        if (this.indexBuffer != null) {
            this.indexBuffer.destroy();
        }
    }

    /**
     * Byte width of a GL component type. Any other type gives 0.
     */
    static int glsizeof(int type) {
        int size = 0;
        switch (type) {
            case GLES20.GL_BYTE:
            case GLES20.GL_UNSIGNED_BYTE:
                size = 1;
                break;
            case GLES20.GL_SHORT:
            case GLES20.GL_UNSIGNED_SHORT:
                size = 2;
                break;
            case GLES20.GL_INT:
            case GLES20.GL_UNSIGNED_INT:
            case GLES20.GL_FLOAT:
                size = 4;
                break;
        }
        return size;
    }

    public int getMode() {
        return this.mode;
    }

    public void setMode(int value) {
        this.mode = value;
    }

    public ArrayObject.VertexAttribute getVertexBuffer() {
        return this.vertexBuffer;
    }

    public void setVertexBuffer(ArrayObject.VertexAttribute value) {
        this.vertexBuffer = value;
    }

    public ArrayObject.VertexAttribute getTextureBuffer() {
        return this.textureBuffer;
    }

    public void setTextureBuffer(ArrayObject.VertexAttribute value) {
        this.textureBuffer = value;
    }

    public ArrayObject.VertexAttribute getIndexBuffer() {
        return this.indexBuffer;
    }

    public void setIndexBuffer(ArrayObject.VertexAttribute value) {
        this.indexBuffer = value;
    }
}

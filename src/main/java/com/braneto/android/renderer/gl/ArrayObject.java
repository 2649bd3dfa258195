package com.braneto.android.renderer.gl;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds vertex attribute bindings keyed by attribute location. Key -1 is reserved for the index
 * buffer and never becomes a vertex attribute. create and destroy make no GL object, so bind()
 * sets every pointer again on each call.
 */
public class ArrayObject {
    public static class VertexAttribute {
        protected BufferObject buffer;
        protected int size;
        protected int type;
        protected boolean normalized;
        protected int stride;
        protected int offset;

        public VertexAttribute() {
        }

        public VertexAttribute(BufferObject buffer, int size, int type, boolean normalized, int stride, int offset) {
            this.buffer = buffer;
            this.size = size;
            this.type = type;
            this.normalized = normalized;
            this.stride = stride;
            this.offset = offset;
        }

        public BufferObject getBuffer() {
            return this.buffer;
        }

        public void setBuffer(BufferObject value) {
            this.buffer = value;
        }

        public int getSize() {
            return this.size;
        }

        public void setSize(int value) {
            this.size = value;
        }

        public int getType() {
            return this.type;
        }

        public void setType(int value) {
            this.type = value;
        }

        public boolean isNormalized() {
            return this.normalized;
        }

        public void setNormalized(boolean value) {
            this.normalized = value;
        }

        public int getStride() {
            return this.stride;
        }

        public void setStride(int value) {
            this.stride = value;
        }

        public int getOffset() {
            return this.offset;
        }

        public void setOffset(int value) {
            this.offset = value;
        }

        /**
         * The offset is relative to this attribute's own offset in the buffer, so 0 writes at the
         * attribute's start. A buffer must be set first.
         */
        public void setData(Buffer data, int offset, int size) {
            this.buffer.setSubData(data, this.offset + offset, size);
        }

        /**
         * This deletes nothing, and the BufferObject stays alive.
         */
        public void destroy() {

        }
    }

    protected Map<Integer, VertexAttribute> attributes;

    public ArrayObject() {
        this.attributes = new HashMap<>();
    }

    public void create() {
    }

    public void destroy() {
    }

    /**
     * Each buffer is bound before its glVertexAttribPointer call because the offset is read
     * against the currently bound array buffer. The -1 buffer is bound after the loop, so it is
     * the last one bound.
     */
    public void bind() {
        for (Map.Entry<Integer, VertexAttribute> item : this.attributes.entrySet()) {
            if (item.getKey() != -1) {
                VertexAttribute attrib = item.getValue();
                attrib.getBuffer().bind();
                GLES20.glEnableVertexAttribArray(item.getKey());
                GLES20.glVertexAttribPointer(item.getKey(), attrib.getSize(), attrib.getType(), attrib.isNormalized(), attrib.getStride(), attrib.getOffset());
            }
        }
        VertexAttribute attrib = this.attributes.get(-1);
        if (attrib != null) {
            attrib.getBuffer().bind();
        }
    }

    /**
     * This only disables the arrays. Every buffer stays bound.
     */
    public void unbind() {
        for (Map.Entry<Integer, VertexAttribute> item : this.attributes.entrySet()) {
            if (item.getKey() != -1) {
                GLES20.glDisableVertexAttribArray(item.getKey());
            }
        }
    }

    public void setVertexAttribute(int location, VertexAttribute attrib) {
        this.attributes.put(location, attrib);
    }

    public void clearVertexAttribute(int location) {
        this.attributes.remove(location);
    }

    /**
     * Throws NullPointerException if no attribute is set at this location.
     */
    public BufferObject getBuffer(int location) {
        return this.attributes.get(location).getBuffer();
    }
}

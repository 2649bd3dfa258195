package com.braneto.android.renderer.gl;

import android.opengl.GLES20;

/**
 * Wraps a framebuffer name. 0 stands for the default framebuffer.
 */
public class Framebuffer {
    protected int framebuffer;
    protected int[] viewport;

    public Framebuffer() {
    }

    public Framebuffer(int framebuffer) {
        this.framebuffer = framebuffer;
    }

    public int getFramebuffer() {
        return this.framebuffer;
    }

    public void setFramebuffer(int value) {
        this.framebuffer = value;
    }

    public void create() {
        destroy();
        int[] fboId = new int[1];
        GLES20.glGenFramebuffers(1, fboId, 0);
        this.framebuffer = fboId[0];
    }

    /**
     * Deletes any nonzero name, including one passed in from outside.
     */
    public void destroy() {
        if (this.framebuffer != 0) {
            int[] fboId = {this.framebuffer};
            GLES20.glDeleteFramebuffers(1, fboId, 0);
            this.framebuffer = 0;
        }
    }

    public void bind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.framebuffer);
    }

    public void unbind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * This attaches to whichever framebuffer is bound, so bind() must come first. It uses mip
     * level 0.
     */
    public void attach(Texture texture) {
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, texture.getTarget(), texture.getTexture(), 0);
    }

    /**
     * Does nothing until a viewport has been set.
     */
    public void viewport() {
        if (this.viewport != null) {
            GLES20.glViewport(this.viewport[0], this.viewport[1], this.viewport[2], this.viewport[3]);
        }
    }

    public int[] getViewport() {
        return this.viewport;
    }

    public void setViewport(int x, int y, int width, int height) {
        this.viewport = new int[]{x, y, width, height};
    }

    public void setViewport(int[] value) {
        this.viewport = value;
    }

    /**
     * Reads current GL state, for example to restore it after drawing into this framebuffer.
     */
    static public int[] getCurrentViewport() {
        int[] data = new int[4];
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, data, 0);
        return data;
    }

    static public int getCurrentFramebuffer() {
        int[] data = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, data, 0);
        return data[0];
    }
}

/*
 * Wraps one OpenGL ES 2.0 texture name together with its target and a 4x4 transform matrix, and
 * builds textures from image files. The static loaders decode a file, then call create, bind, set
 * filtering and wrapping, and fill, in that order. The filter and wrap calls need the texture
 * already bound, while fill binds on its own and afterwards leaves the target bound to 0. Bitmaps
 * larger than the device limit are scaled down before upload, and that limit is queried once and
 * cached in a static field. Every GL call here needs a current GL context on the calling thread.
 */
package com.braneto.android.renderer.gl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.braneto.android.util.BublUtil;
import com.braneto.android.util.PNGDecoder;
import com.crashlytics.android.Crashlytics;

import java.io.FileInputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public class Texture {

    /**
     * Cached GL_MAX_TEXTURE_SIZE; 0 means not yet queried, so getMaxTexSize asks the driver on
     * first use.
     */
    static int maxtexsize = 0;

    /**
     * GL texture name from glGenTextures; 0 means none is held, which destroy relies on to skip
     * deletion.
     */
    protected int texture;
    protected int target = GLES20.GL_TEXTURE_2D;
    /**
     * Column-major 4x4 matrix set to identity by the constructor; the getter and setter share this
     * array rather than copy it.
     */
    protected float[] transform = new float[16];

    protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Copies the bitmap into one int per pixel, row by row with a stride equal to the width,
        // then uploads that array as the texel data.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Texture.texImage2D(target, level, IntBuffer.wrap(pixels), width, height, border);
    }

    protected static void texImage2D(int target, int level, Buffer buffer, int width,
            int height, int border) {
        // Always allocates RGBA storage of unsigned bytes at the given level, reading texels from
        // the buffer's current position.
        GLES20.glTexImage2D(target, level, GLES20.GL_RGBA, width, height,
                            border, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
    }

    public static Texture loadFromFile(String filename) {
        Texture tex = null;
        if (!BublUtil.stringEmpty(filename)) {
            // Decoding at native size in 32-bit ARGB keeps the file's pixel dimensions and colours
            // unchanged for upload.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            options.inDither = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeFile(filename, options);
            if (bitmap != null) {
                tex = new Texture();
                tex.create();
                tex.bind();
                tex.setFilter(GLES20.GL_LINEAR, GLES20.GL_LINEAR);
                tex.setWrap(GLES20.GL_CLAMP_TO_EDGE, GLES20.GL_CLAMP_TO_EDGE);
                tex.fill(bitmap);
                // Frees the decoded bitmap's pixel memory once the upload has been issued.
                bitmap.recycle();
            }
        }
        return tex;
    }

    public static Texture loadFromPNG(String filename) {
        Texture tex = null;
        if (!BublUtil.stringEmpty(filename)) {
            int width;
            int height;
            ByteBuffer buffer;
            try (FileInputStream fis = new FileInputStream(filename)) {
                PNGDecoder decoder = new PNGDecoder();
                decoder.decodeHeader(fis);
                width = decoder.getWidth();
                height = decoder.getHeight();
                // Four bytes per pixel: a 100x50 image gives a 400-byte stride and a 20000-byte
                // buffer.
                int stride = 4 * width;
                buffer = ByteBuffer.allocate(stride * height);
                decoder.decode(buffer, stride, decoder.decideTextureFormat(PNGDecoder.Format.ABGR));
                // decode leaves the position at the end; flip sets the limit there and rewinds to
                // 0, so GL reads from the first pixel.
                buffer.flip();
            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
                // Any open or decode failure is logged and yields null, and no GL texture is
                // created.
                return tex;
            }

            tex = new Texture();
            tex.create();
            tex.bind();
            tex.setFilter(GLES20.GL_LINEAR, GLES20.GL_LINEAR);
            tex.setWrap(GLES20.GL_CLAMP_TO_EDGE, GLES20.GL_CLAMP_TO_EDGE);
            tex.fill(buffer, width, height);
        }
        return tex;
    }

    public Texture() {
        Matrix.setIdentityM(transform, 0);
    }

    public void fill(int[] data, int width, int height) {
        this.fill(IntBuffer.wrap(data), width, height);
    }

    public void fill(Buffer data, int width, int height) {
        // Binding first matters because glTexImage2D writes to whatever texture is bound to
        // target; unbinding afterwards leaves target bound to 0.
        this.bind();
        Texture.texImage2D(target, 0, data, width, height, 0);
        this.unbind();
    }

    public static int getMaxTexSize() {
        // A queried result of 0 is not cached, so the query repeats on the next call.
        if (maxtexsize == 0) {
            int[] size = new int[1];
            GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, size, 0);
            maxtexsize = size[0];
        }
        return maxtexsize;
    }

    public static boolean willResizeBitmap(Bitmap bm) {
        // False for null; true when either side exceeds the limit, e.g. 4096x1024 against a 2048
        // limit.
        return (bm != null && (bm.getWidth() > getMaxTexSize() || bm.getHeight() > getMaxTexSize()));
    }

    public static Bitmap resizeBitmap(Bitmap bm) {
        if (willResizeBitmap(bm)) {
            // Each side is clamped on its own, so 4096x1024 with a 2048 limit becomes 2048x1024;
            // maxtexsize is already set by the willResizeBitmap call above.
            Bitmap nbm = Bitmap.createScaledBitmap(bm, Math.min(bm.getWidth(), maxtexsize),
                                                   Math.min(bm.getHeight(), maxtexsize), false);
            // The caller's bitmap is recycled when a scaled copy replaces it, so the caller must
            // not use it afterwards.
            bm.recycle();
            bm = nbm;
        }
        return bm;
    }

    public void fill(Bitmap bitmap) {
        this.bind();
        bitmap = resizeBitmap(bitmap);
        // GLUtils derives the internal format and pixel type from the bitmap's config.
        GLUtils.texImage2D(target, 0, bitmap, 0);
        this.unbind();
    }

    public void create() {
        // Deletes any texture already held, so calling create twice does not leak the first name.
        destroy();
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        this.texture = textures[0];
    }

    public void destroy() {
        if (this.texture != 0) {
            int[] textures = new int[] {
                texture
            };
            GLES20.glDeleteTextures(1, textures, 0);
            this.texture = 0;
        }
    }

    public void bind() {
        GLES20.glBindTexture(target, texture);
    }

    public void unbind() {
        GLES20.glBindTexture(target, 0);
    }

    public void setFilter(int min, int mag) {
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, min);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, mag);
    }

    public void setWrap(int s, int t) {
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, s);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, t);
    }

    public int getTexture() {
        return texture;
    }

    /**
     * Replaces the stored name without deleting the old one; destroy later deletes whichever name
     * is stored here.
     */
    public void setTexture(int texture) {
        this.texture = texture;
    }

    public int getTarget() {
        return target;
    }

    public void setTarget(int target) {
        this.target = target;
    }

    public float[] getTransform() {
        return transform;
    }

    public void setTransform(float[] transform) {
        this.transform = transform;
    }

}

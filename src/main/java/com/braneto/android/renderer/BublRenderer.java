/*
 * Renders image input as a spherical or flat view into an OpenGL ES 2.0 framebuffer and can read
 * the result back into a Bitmap. All GL work is posted to a dispatch queue, either blocking or
 * not, and each block makes the renderer's EGL context current before issuing GL calls. Setters
 * change view and input state on the caller's thread and raise isDirty; render clears it and draws
 * by one of three paths chosen by equirectInput and skipEquirect. The two-pass path first converts
 * the input into an intermediate equirect texture, redrawn only while isInputDirty is set, then
 * maps that texture onto a sphere or quad. Meshes and drawing routines come from the shared state
 * object, while framebuffers and textures are created here and released by cleanup.
 */
package com.braneto.android.renderer;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.braneto.android.calibration.model.CameraCalibration;
import com.braneto.android.renderer.gl.Framebuffer;
import com.braneto.android.renderer.gl.MeshInstance;
import com.braneto.android.renderer.gl.Texture;
import com.braneto.android.util.BublQueue;
import com.braneto.android.util.BublUtil;

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLSurface;

public class BublRenderer {
    protected BublQueue dispatchQueue;
    /**
     * Assigned in the first queued async block of the constructor; meshes and every draw call in
     * render go through it.
     */
    protected BublRendererSharedState shared;

    /**
     * The equirect sizes are the intermediate texture's, recomputed by setSize with width always
     * twice the height; the backing sizes are the output's and also size frameData.
     */
    protected int equirectWidth, equirectHeight, backingWidth, backingHeight;
    protected float aspectRatio;
    /**
     * Raised whenever the input or sizes change; the two-pass path in render redraws the equirect
     * texture only while it is true, then clears it.
     */
    protected boolean isInputDirty;
    /**
     * One packed RGBA int per output pixel, allocated by setSize and filled by refreshFrameData or
     * by render when readPixelsOnRender is set.
     */
    protected int[] frameData;

    protected Quaternion orientation; // longitude is only applied while this is identity
    /**
     * Radians: latitude turns the view about y and longitude about x in updateProjectionMatrix;
     * fovScale blends MIN_FOV and MAX_FOV there.
     */
    protected float latitude, longitude, fovScale;
    protected float[] mvpMatrix, orthoMatrix;
    protected boolean equirectInput, isDirty, invertedInput, viewMode360, skipEquirect;

    protected MeshInstance sphereMesh, invertedSphereMesh, quadMesh, planeMesh;
    /**
     * When set, customFramebuffer replaces defaultFramebuffer as both render target and read-back
     * source.
     */
    protected Framebuffer equirect, defaultFramebuffer, customFramebuffer;
    protected Texture equirectTexture, inputTexture, customInputTexture, outputTexture;

    protected CameraCalibration calibration;

    protected EGLConfig eglConfig;
    protected EGLContext eglContext;
    protected EGLSurface eglSurface;
    /**
     * True only when the constructor created the context and surface itself, so cleanup destroys
     * them only in that case.
     */
    protected boolean eglOwnsContext;

    protected RenderCallback renderCallback;

    /**
     * When non-null it overrides the computed matrix in getModelViewProjection, though
     * updateProjectionMatrix still runs on every render.
     */
    protected float[] customMvp;

    protected static final float PI = 3.1415927f;
    /**
     * These bounds apply only in rotateWithDelta; setLongitude wraps its value instead of
     * clamping.
     */
    protected static final float MIN_LONGITUDE = 0.1f;
    protected static final float MAX_LONGITUDE = 2.8274333f;
    protected static final float MIN_FOV = 20;
    protected static final float MAX_FOV = 100;
    /**
     * Drag distance in pixels that turns the view by PI radians in rotateWithDelta.
     */
    protected static final float PIXELS_PER_180 = 450.0f;

    public BublRenderer(int width, int height) { this(width, height, null, null); }

    /**
     * A null queue gets a new serial queue; a null context makes the renderer create and own its
     * context and surface.
     */
    public BublRenderer(int width, int height, BublQueue queue, EGLContext context) {
        dispatchQueue = queue == null ? BublQueue.createSerial() : queue;

        orientation = new Quaternion();
        latitude = 0;
        longitude = 0.5f * PI;
        fovScale = 0.5f;

        backingWidth = width;
        backingHeight = height;

        equirectWidth = 1024;
        equirectHeight = 2048;

        aspectRatio = width / (float) height;
        viewMode360 = true;
        
        eglContext = context;
       
        mvpMatrix = new float[16];
        orthoMatrix = new float[16];

        Matrix.orthoM(orthoMatrix, 0, 0, 1, 1, 0, 0, 100.0f);  // swap top and bottom

        // Context and base GL objects are built in a blocking call so the null check below sees
        // the outcome; if context or surface creation fails the block returns early with
        // eglContext left null.
        sync(()->{
            if (eglContext == null) {
                // create context
                eglOwnsContext = true;
                eglContext = BublRendererSharedState.eglCreateContext(eglConfig);
                if (eglContext == null) return;
                eglSurface = BublRendererSharedState.eglCreateSurface(eglConfig);
                if (eglSurface == null) {
                    BublRendererSharedState.eglDestroyContext(eglContext);
                    eglContext = null;
                    return;
                }
            }

            setContext();

            GLES20.glClearColor(0, 0, 0, 1);
            // With back faces culled, the winding of the chosen sphere mesh decides which faces
            // are drawn.
            GLES20.glEnable(GLES20.GL_CULL_FACE);
            GLES20.glCullFace(GLES20.GL_BACK);

            // setup output texture
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

            outputTexture = new Texture();
            outputTexture.create();
            outputTexture.bind();
            outputTexture.setFilter(GLES20.GL_LINEAR, GLES20.GL_LINEAR);
            outputTexture.setWrap(GLES20.GL_CLAMP_TO_EDGE, GLES20.GL_CLAMP_TO_EDGE);
            outputTexture.unbind();

            // create output framebuffer
            defaultFramebuffer = new Framebuffer();
            defaultFramebuffer.create();

            // create equirect framebuffer
            equirectTexture = new Texture();
            equirectTexture.create();
            equirectTexture.bind();
            equirectTexture.setFilter(GLES20.GL_LINEAR, GLES20.GL_LINEAR);
            // Repeat wrap, unlike the clamped output texture, lets coordinates outside 0..1 wrap
            // around the equirect image's seam.
            equirectTexture.setWrap(GLES20.GL_REPEAT, GLES20.GL_REPEAT);
            equirectTexture.unbind();

            equirect = new Framebuffer();
            equirect.create();

        });

        // Thrown on the caller's thread before any async setup has been queued.
        if (eglContext == null) throw new RuntimeException("unable to create context");

        // Meshes and size-dependent storage are queued without waiting, so the constructor returns
        // before they exist.
        async(()-> {
            shared = BublRendererSharedState.sharedInstance(null);
            setContext();

            sphereMesh = shared.createSphereMesh();
            invertedSphereMesh = shared.createInvertedSphereMesh();
            planeMesh = shared.createPlaneMesh();
            quadMesh = shared.createQuadMesh();

            setSize(width, height);
        });
    }

    /**
     * Does nothing once eglContext is null, so a second call has no effect; the context is made
     * current for the deletes and cleared before the owned EGL objects are destroyed.
     */
    public void cleanup() {
        if (eglContext != null) sync(()->{
            setContext();

            defaultFramebuffer.destroy();
            // Only the internal input texture; a custom one belongs to the caller.
            destroyInputTexture();
            outputTexture.destroy();

            equirect.destroy();
            equirectTexture.destroy();

            quadMesh.destroy();
            sphereMesh.destroy();
            invertedSphereMesh.destroy();
            planeMesh.destroy();

            clearContext();

            if (eglOwnsContext) {
                BublRendererSharedState.eglDestroySurface(eglSurface);
                BublRendererSharedState.eglDestroyContext(eglContext);
            }

            eglContext = null;
        });
    }

    /**
     * Leaves fovScale unchanged and does not raise isDirty, so a caller polling isDirty must call
     * setDirty or render to show the reset view.
     */
    public void reset() {
        latitude = 0;
        longitude = PI / 2;
        orientation = new Quaternion();
    }

    public void sync(BublQueue.Callback callback) { dispatchQueue.sync(callback); }
    public void async(BublQueue.Callback callback) { dispatchQueue.async(callback); }

    // MARK: Public setters/getters
    public void setSize(int width, int height) {
        // Raised on the caller's thread before the blocking part, so pollers see it at once.
        isDirty = true;
        sync(() -> {
            isInputDirty = true;

            backingWidth = width;
            backingHeight = height;

            // One int per pixel because glReadPixels writes four RGBA bytes per pixel.
            frameData = new int[backingWidth * backingHeight];

            defaultFramebuffer.setViewport(0, 0, backingWidth, backingHeight);

            aspectRatio = width / (float) height;

            // Starts at 1024 and halves while half still reaches the output height. Example:
            // height 300 goes 1024 to 512 and stops since 256 is below 300, giving 1024 wide by
            // 512 high; any height above 512 keeps 2048 by 1024.
            equirectHeight = 1024;
            while (equirectHeight / 2 >= backingHeight) equirectHeight /= 2;
            equirectWidth = equirectHeight * 2;

            equirect.setViewport(0, 0, equirectWidth, equirectHeight);

            // Storage is reallocated later on the queue using the sizes stored above; isInputDirty
            // is raised again afterwards so the next render refills the resized equirect texture.
            async(() -> {
                setContext();

                defaultFramebuffer.bind();

                GLES20.glActiveTexture(GLES20.GL_TEXTURE1);

                outputTexture.bind();
                // Null data allocates storage without uploading pixels; the texture then becomes
                // the framebuffer's colour attachment.
                GLES20.glTexImage2D(outputTexture.getTarget(), 0, GLES20.GL_RGBA, backingWidth, backingHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
                defaultFramebuffer.attach(outputTexture);
                outputTexture.unbind();

                // recreate equirect framebuffer
                equirect.bind();

                equirectTexture.bind();
                GLES20.glTexImage2D(equirectTexture.getTarget(), 0, GLES20.GL_RGBA, equirectWidth, equirectHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
                equirect.attach(equirectTexture);
                equirectTexture.unbind();

                equirect.unbind();

                isInputDirty = true;
            });
        });
    }

    public void setViewMode360(boolean _360mode) {
        viewMode360 = _360mode;
    }

    /**
     * Raises both dirty flags and resets latitude through adjustLatitude: 0 for equirect input, PI
     * otherwise.
     */
    public void setEquirectInput(boolean equirect) {
        equirectInput = equirect;
        isDirty = true;
        isInputDirty = true;

        adjustLatitude();
    }

    public boolean isEquirectInput() {
        return equirectInput;
    }

    /**
     * Only consulted by render when equirectInput is false; adjustLatitude still sets latitude
     * from equirectInput alone.
     */
    public void setSkipEquirect(boolean skip) {
        skipEquirect = skip;
        isDirty = true;
        isInputDirty = true;

        adjustLatitude();
    }

    private void adjustLatitude() {
        if (!equirectInput) {
            setLatitude(PI);
        }
        else {
            setLatitude(0);
        }
    }

    /**
     * Compares GL texture names, so a new wrapper for the same texture raises no flags; once set,
     * this texture wins over the internal one in getInputTexture.
     */
    public void setInputTexture(Texture texture) {
        if (customInputTexture == null || customInputTexture.getTexture() != texture.getTexture()) {
            isDirty = true;
            isInputDirty = true;
            customInputTexture = texture;
        }
    }

    /**
     * Lazy creation issues GL calls, so call it with the context current, as fillInputTexture and
     * render do on the queue.
     */
    public Texture getInputTexture() {
        if (this.customInputTexture != null) return customInputTexture;

        if (inputTexture == null) {
            inputTexture = new Texture();
            inputTexture.create();
            inputTexture.bind();
            inputTexture.setFilter(GLES20.GL_LINEAR, GLES20.GL_LINEAR);
            inputTexture.setWrap(GLES20.GL_CLAMP_TO_EDGE, GLES20.GL_CLAMP_TO_EDGE);
            inputTexture.unbind();
        }

        return inputTexture;
    }

    public void setFramebuffer(Framebuffer value) {
        // Compared by reference; the int overload wraps a raw GL name and replaces only when the
        // name differs.
        if (customFramebuffer != value) {
            isDirty = true;
            customFramebuffer = value;
        }
    }

    public void setFramebuffer(int value) {
        if (customFramebuffer == null || customFramebuffer.getFramebuffer() != value) {
            setFramebuffer(new Framebuffer(value));
        }
    }

    public void setInvertedInput(boolean value) {
        invertedInput = value;
    }

    public boolean getInvertedInput() { return invertedInput; }

    public void setCalibration(CameraCalibration calibration) {
        isDirty = true;
        this.calibration = calibration;
    }

    public CameraCalibration getCalibration() { return calibration; }

    public Framebuffer getFramebuffer() {
        return customFramebuffer == null ? defaultFramebuffer : customFramebuffer;
    }

    public void setScale(float scale) {
        setScale(scale, false);
    }

    /**
     * VR tracking caps the scale at 0.8, an 84 degree field of view, instead of 1.3, 124 degrees;
     * both floor at 0.01, 20.8 degrees.
     */
    public void setScale(float scale, boolean vrModeTracking) {
        isDirty = true;

        if (vrModeTracking) {
            fovScale = Math.max(0.01f, Math.min(0.8f, scale));
        } else {
            fovScale = Math.max(0.01f, Math.min(1.3f, scale));
        }
    }

    public float getScale() {
        return fovScale;
    }

    // latitude is x
    public void setLatitude(float value) {
        isDirty = true;
        latitude = value;
    }

    // longitude is y, wrapped into (-PI, PI)
    public void setLongitude(float value) {
        // Java's remainder keeps the dividend's sign, hence two branches. Example: 3.5*PI gives
        // 4.5*PI % 2*PI - PI = -0.5*PI; -3.5*PI gives -0.5*PI + PI = 0.5*PI; zero takes the second
        // branch and stays 0.
        isDirty = true;
        
        longitude = value > 0 ?
            (value + PI) % (2 * PI) - PI :
            (value - PI) % (2 * PI) + PI;
    }

    public void setOrientation(Quaternion orientation) {
        isDirty = true;
        this.orientation = orientation;
    }

    /**
     * 450 pixels turn PI radians, so deltaX 225 adds PI/2 to latitude; longitude is clamped to the
     * bounds while latitude stays unbounded.
     */
    public void rotateWithDelta(float deltaX, float deltaY) {
        isDirty = true;

        latitude += deltaX / PIXELS_PER_180 * PI;
        longitude += deltaY / PIXELS_PER_180 * PI;

        longitude = BublUtil.clamp(longitude, MIN_LONGITUDE, MAX_LONGITUDE);
    }

    public void setDirty() {
        isDirty = true;
    }

    public boolean isDirty() {
        return isDirty;
    }

    // MARK: Public methods

    public void setContext() {
        BublRendererSharedState.eglSetContext(eglContext, eglSurface);
    }

    public void clearContext() {
        BublRendererSharedState.eglSetContext(null, null);
    }

    public int getWidth() { return backingWidth; }
    public int getHeight() { return backingHeight; }

    /**
     * Blocks until the active framebuffer is read into frameData; the flush submits queued draws
     * first, and rows arrive bottom row first as glReadPixels returns them.
     */
    public void refreshFrameData() {
        sync(() -> {
            // flush pending drawing before reading back
            setContext();
            GLES20.glFlush();

            getFramebuffer().bind();
            GLES20.glReadPixels(0, 0, backingWidth, backingHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, IntBuffer.wrap(frameData));
        });
    }

    public void setReadPixelsOnRender(boolean value) {
        readPixelsOnRender = value;
    }

    private boolean readPixelsOnRender = false;

    /**
     * Without refresh the bitmap shows whatever frameData last held; the vertical flip turns GL's
     * bottom-up rows into Bitmap's top-down order.
     */
    public Bitmap frameImage(boolean refresh) {
        // create bitmap with backing size
        Bitmap image = Bitmap.createBitmap(backingWidth, backingHeight, Bitmap.Config.ARGB_8888);

        if (refresh) refreshFrameData();

        image.copyPixelsFromBuffer(IntBuffer.wrap(frameData));

        // flip
        android.graphics.Matrix flipMatrix = new android.graphics.Matrix();
        flipMatrix.preScale(1.0f, -1.0f);
        image = Bitmap.createBitmap(image, 0, 0, backingWidth, backingHeight, flipMatrix, false);

        return image;
    }

    /**
     * The completion runs on the dispatch queue, not the caller's thread; a null completion skips
     * the capture entirely.
     */
    public void frameImageAsync(boolean refresh, BublUtil.Method1<Bitmap> completion) {
        async(()-> {
            if (completion != null) completion.invoke(frameImage(refresh));
        });
    }

    public void frameImageAsync(BublUtil.Method1<Bitmap> completion) {
        frameImageAsync(true, completion);
    }

    /**
     * Upload happens later on the queue into the custom input texture if set, else the internal
     * one; the dirty flags make the next two-pass render rebuild the equirect texture.
     */
    public void fillInputTexture(final Bitmap image) {
        isDirty = true;

        async(() -> {
            isInputDirty = true;
            setContext();
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            getInputTexture().fill(image);
        });
    }

    /**
     * Leaves customInputTexture alone; the next getInputTexture call recreates the internal one.
     */
    public void destroyInputTexture() {
        if (inputTexture != null ){
            inputTexture.destroy();
            inputTexture = null;
        }
    }

    public void render() { render(renderCallback); }
    
    /**
     * isDirty is cleared at once on the caller's thread, so setters called while this frame is
     * queued mark it dirty again.
     */
    public void render(RenderCallback cb) {
        isDirty = false;

        async(() -> {
            setContext();

            updateProjectionMatrix();
            float[] mvpMatrix = getModelViewProjection();

            // Equirect input is sampled directly, on a sphere in 360 mode or on a full-screen quad
            // with horizontal scale 2 and offset -0.5 otherwise; here invertedSphereMesh is picked
            // when invertedInput is false.
            if (equirectInput) {
                Framebuffer output = getFramebuffer();
                output.bind();
                output.viewport();
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

                float[] textureScale = viewMode360 ? new float[]{1.0f, 1.0f} : new float[]{2.0f, 1.0f};
                float[] textureOffset = viewMode360 ? new float[]{0.0f, 0.0f} : new float[]{-0.5f, 0.0f};
                MeshInstance mesh = viewMode360 ? ( !invertedInput ? invertedSphereMesh : sphereMesh) : quadMesh;
                float[] mvp = viewMode360 ? mvpMatrix : orthoMatrix;
                shared.drawEquirectTexture(getInputTexture(), mesh, mvp, textureScale, textureOffset);
            } else if (skipEquirect) {

                // Multiplex input is drawn in one pass with the calibration, onto the sphere or
                // onto planeMesh with the ortho matrix in flat mode.
                Framebuffer output = getFramebuffer();
                output.bind();
                output.viewport();
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

                MeshInstance mesh = viewMode360 ? ( !invertedInput ? invertedSphereMesh : sphereMesh) : planeMesh;
                float[] mvp = viewMode360 ? mvpMatrix : orthoMatrix;
                shared.drawMultiplexTexture(getInputTexture(), mesh, mvp, calibration);
            } else {
                // Two-pass path: conversion to the equirect texture runs only while isInputDirty,
                // so re-rendering a still input only redraws the sphere with new view angles.
                if (isInputDirty) {
                    // The scissor test is disabled so the clear and draw cover the whole equirect
                    // target, then restored to its earlier state.
                    boolean[] isScissorEnabled = new boolean[1]; 
                    GLES20.glGetBooleanv(GLES20.GL_SCISSOR_TEST, isScissorEnabled, 0);
                    if(isScissorEnabled[0]) {
                        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
                    }

                    // render multiplex texture
                    equirect.bind();
                    equirect.viewport();
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                    shared.drawMultiplexTexture(getInputTexture(), planeMesh, orthoMatrix, calibration);
                    GLES20.glFlush();
                    isInputDirty = false;
                    if(isScissorEnabled[0]) {
                        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
                    }
                }

                Framebuffer output = getFramebuffer();
                output.bind();
                output.viewport();
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

                float[] textureScale = viewMode360 ? new float[]{1.0f, 1.0f} : new float[]{2.0f, 1.0f};
                float[] textureOffset = viewMode360 ? new float[]{0.0f, 0.0f} : new float[]{-0.5f,0.0f};
                // In this branch invertedSphereMesh is picked when invertedInput is true.
                MeshInstance mesh = viewMode360 ? (invertedInput ? invertedSphereMesh : sphereMesh) : quadMesh;
                float[] mvp = viewMode360 ? mvpMatrix : orthoMatrix;
                shared.drawEquirectTexture(equirectTexture, mesh, mvp, textureScale, textureOffset);
            }

            // Reads from the output framebuffer still bound from the draw above.
            if (readPixelsOnRender) {
                GLES20.glReadPixels(0, 0, backingWidth, backingHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, IntBuffer.wrap(frameData));
            }

            // The flush submits this frame's GL commands before the callback runs.
            if (cb != null) {
                GLES20.glFlush();
                cb.invoke();
            }
        });
    }

    public void updateProjectionMatrix() {
        // fovScale 0.5 gives 20*0.5 + 100*0.5 = 60 degrees vertical field of view; 0 gives MIN_FOV
        // and 1 gives MAX_FOV.
        float fov = MIN_FOV * (1 - fovScale) + MAX_FOV * fovScale;

        float[] projection = new float[16];
        float[] view = new float[16];

        Matrix.perspectiveM(projection, 0, fov, aspectRatio, 0.01f, 1000.0f);
        Matrix.scaleM(projection, 0, 1, -1, 1);  // flip

        // The camera sits one unit out on -z looking at the origin; orientation rotates both
        // position and up vector.
        float[] cameraPosition = new float[] { 0, 0, -1};
        float[] cameraUp = new float[] { 0, 1, 0 };

        cameraPosition = Quaternion.QuaternionRotateVector3(orientation, cameraPosition);
        cameraUp = Quaternion.QuaternionRotateVector3(orientation, cameraUp);

        Matrix.setLookAtM(view, 0, cameraPosition[0], cameraPosition[1], cameraPosition[2], 0 , 0, 0,
                cameraUp[0], cameraUp[1], cameraUp[2]);

        // Default longitude PI/2 gives 1.5*PI + 0.5*PI = 2*PI, a full 360 degree turn with no net
        // tilt.
        if (orientation.isIdentity()) {
            Matrix.rotateM(view, 0, (float)Math.toDegrees(PI * 1.5f + longitude), 1, 0, 0);
        }

        // Latitude 0 gives a 90 degree turn about y; the PI set by adjustLatitude for multiplex
        // input gives 270.
        Matrix.rotateM(view, 0, (float)Math.toDegrees(PI * 0.5f + latitude), 0, 1, 0);

        Matrix.multiplyMM(mvpMatrix, 0, projection, 0, view, 0);
    }

    /**
     * The array is stored as given and used by render; null returns to the computed matrix.
     */
    public void setModelViewProjection(float[] value) {
        customMvp = value;
    }

    protected float[] getModelViewProjection() {
        return customMvp == null ? mvpMatrix : customMvp;
    }

    /**
     * Invoked on the dispatch queue after a frame is drawn and flushed.
     */
    public interface RenderCallback {
        void invoke();
    }
}

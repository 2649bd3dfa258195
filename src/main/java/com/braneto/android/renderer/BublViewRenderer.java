package com.braneto.android.renderer;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;

import bolts.TaskCompletionSource;

import com.braneto.android.renderer.gl.MeshInstance;
import com.braneto.android.renderer.gl.Texture;
import com.braneto.android.stream.BublRTPQueue;
import com.braneto.android.util.BublQueue;
import com.crashlytics.android.Crashlytics;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GLSurfaceView side of a BublRenderer. The BublRenderer draws on its own thread and GL
 * context into its output texture; each frame of the view draws that texture onto the view's
 * surface (twice, side by side, in cardboard mode). Every context shares its objects with the
 * root context of BublRendererSharedState, which is installed as the view's context factory.
 *
 * The renderer is made once the surface has a size. Until then callbacks given to
 * setSurfaceCallback and async wait, and run on the renderer's queue as soon as it exists.
 */
public class BublViewRenderer implements GLSurfaceView.Renderer, SensorEventListener, SurfaceTexture.OnFrameAvailableListener {

    /** MediaCodec timeout while waiting for decoded output, in microseconds */
    protected static final int DECODER_TIMEOUT = 10000;

    protected static final float[] TEXTURE_SCALE = new float[] { 1.0f, 1.0f };
    protected static final float[] TEXTURE_OFFSET = new float[] { 0.0f, 0.0f };

    protected final Context context;
    protected final GLSurfaceView view;
    protected final BublRendererSharedState shared;

    protected volatile BublRenderer renderer;
    protected BublQueue.Callback surfaceCallback;
    protected final List<BublQueue.Callback> pendingCallbacks = new ArrayList<>();
    /** Set by clear(): the view shows nothing until the next surface callback runs. */
    protected volatile boolean cleared;

    /* Surface texture for video and the live stream */
    protected boolean surfaceTextureRequested;
    protected volatile SurfaceTexture surfaceTexture;
    protected Texture surfaceTextureInput;
    protected volatile boolean frameAvailable;

    /* View side drawing, on the view's GL thread */
    protected MeshInstance quadMesh;
    protected final float[] orthoMatrix = new float[16];
    protected int viewWidth, viewHeight;

    /* Touch */
    protected float lastX, lastY;
    protected float pinchDistance, pinchScale;

    /* Sensors */
    protected final SensorManager sensorManager;
    protected final Sensor rotationSensor;
    protected final Sensor gyroscopeSensor;
    protected volatile boolean gyroscopeEnabled, cardboardEnabled, parallaxEnabled;
    protected boolean paused;
    protected Activity cardboardActivity;
    protected long lastGyroscopeTimestamp;
    protected boolean rotationRegistered, gyroscopeRegistered;

    /* Decoding */
    protected Thread videoOutputThread, audioOutputThread;
    protected AudioTrack audioTrack;
    protected BublRTPQueue videoQueue, audioQueue;

    public BublViewRenderer(Context context, GLSurfaceView view) {
        this.context = context;
        this.view = view;
        this.shared = BublRendererSharedState.sharedInstance(context);

        // Same mapping as BublRenderer's: x and y 0..1, y = 0 at the top
        Matrix.orthoM(orthoMatrix, 0, 0, 1, 1, 0, 0, 100.0f);

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor rotation = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
        if (rotation == null && sensorManager != null) {
            rotation = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        }
        rotationSensor = rotation;
        gyroscopeSensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

        view.setEGLContextClientVersion(2);
        view.setEGLContextFactory(shared);
        view.setRenderer(this);
        view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    public BublRenderer getRenderer() {
        return renderer;
    }

    /**
     * Runs the callback on the renderer's queue once the renderer exists (at once if it does).
     * A callback set before that replaces the one set earlier.
     */
    public void setSurfaceCallback(BublQueue.Callback callback) {
        BublRenderer r;
        synchronized (this) {
            r = renderer;
            if (r == null) {
                surfaceCallback = callback;
                return;
            }
        }
        runSurfaceCallback(r, callback);
    }

    protected void runSurfaceCallback(BublRenderer r, BublQueue.Callback callback) {
        r.async(() -> {
            cleared = false;
            callback.invoke();
        });
    }

    /**
     * Runs the callback on the renderer's queue after the work queued there so far, for example
     * a texture upload; before the renderer exists, once it does.
     */
    public void async(BublQueue.Callback callback) {
        BublRenderer r;
        synchronized (this) {
            r = renderer;
            if (r == null) {
                pendingCallbacks.add(callback);
                return;
            }
        }
        r.async(callback);
    }

    public void requestRender() {
        view.requestRender();
    }

    /**
     * Drops a surface callback that has not run yet, resets the view's direction and shows an
     * empty view until the next surface callback.
     */
    public void clear() {
        synchronized (this) {
            surfaceCallback = null;
        }
        cleared = true;
        BublRenderer r = renderer;
        if (r != null) {
            r.reset();
        }
        requestRender();
    }

    // MARK: Surface texture

    /**
     * Makes an external (OES) texture and a SurfaceTexture on it, for a decoder to draw into,
     * once the renderer exists. Its frames become the renderer's input from the first frame on,
     * so a view that is given bitmaps instead keeps those.
     */
    public void setupSurfaceTexture() {
        BublRenderer r;
        synchronized (this) {
            surfaceTextureRequested = true;
            r = renderer;
        }
        if (r != null) {
            r.sync(() -> createSurfaceTexture(r));
        }
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    /** On the renderer's queue */
    protected void createSurfaceTexture(BublRenderer r) {
        if (surfaceTexture != null) return;

        r.setContext();
        Texture texture = new Texture();
        texture.setTarget(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        texture.create();
        texture.bind();
        texture.setFilter(GLES20.GL_LINEAR, GLES20.GL_LINEAR);
        texture.setWrap(GLES20.GL_CLAMP_TO_EDGE, GLES20.GL_CLAMP_TO_EDGE);
        texture.unbind();

        SurfaceTexture st = new SurfaceTexture(texture.getTexture());
        st.setOnFrameAvailableListener(this);

        surfaceTextureInput = texture;
        surfaceTexture = st;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        frameAvailable = true;
        requestRender();
    }

    /** On the renderer's queue: latches the newest frame and makes it the renderer's input */
    protected void updateSurfaceTexture(BublRenderer r) {
        r.setContext();
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(surfaceTextureInput.getTransform());
        r.setInputTexture(surfaceTextureInput);
    }

    // MARK: GLSurfaceView.Renderer (on the view's GL thread)

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // The view's context is new (also after a pause), so the quad's state is made again.
        quadMesh = shared.createQuadMesh();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        viewWidth = width;
        viewHeight = height;

        int rendererWidth = cardboardEnabled ? Math.max(1, width / 2) : width;
        BublRenderer r = renderer;
        if (r != null) {
            r.setSize(rendererWidth, height);
            return;
        }

        r = new BublRenderer(rendererWidth, height);
        r.setReadPixelsOnRender(parallaxEnabled);
        if (cardboardEnabled) r.setScale(r.getScale(), true);

        BublQueue.Callback callback;
        List<BublQueue.Callback> pending;
        synchronized (this) {
            renderer = r;
            if (surfaceTextureRequested) {
                final BublRenderer fr = r;
                r.async(() -> createSurfaceTexture(fr));
            }
            callback = surfaceCallback;
            surfaceCallback = null;
            pending = new ArrayList<>(pendingCallbacks);
            pendingCallbacks.clear();
        }
        if (callback != null) {
            runSurfaceCallback(r, callback);
        }
        for (BublQueue.Callback c : pending) {
            r.async(c);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        final BublRenderer r = renderer;
        if (r == null || cleared) return;

        if (frameAvailable && surfaceTexture != null) {
            frameAvailable = false;
            r.async(() -> updateSurfaceTexture(r));
        }

        // Draw the frame and wait until it is in the output texture that this context reads.
        r.render();
        r.sync(() -> {
            r.setContext();
            GLES20.glFinish();
        });

        if (cardboardEnabled) {
            int half = viewWidth / 2;
            GLES20.glViewport(0, 0, half, viewHeight);
            drawOutput(r);
            GLES20.glViewport(half, 0, viewWidth - half, viewHeight);
            drawOutput(r);
        } else {
            drawOutput(r);
        }
    }

    protected void drawOutput(BublRenderer r) {
        // The quad's v runs opposite to y, so the texture's bottom row lands at the bottom of
        // the surface, as if the renderer had drawn there itself.
        shared.drawEquirectTexture(r.outputTexture, quadMesh, orthoMatrix, TEXTURE_SCALE, TEXTURE_OFFSET);
    }

    // MARK: Lifecycle

    public void onPause() {
        synchronized (this) {
            paused = true;
            updateSensors();
        }
        view.onPause();
    }

    public void onResume() {
        view.onResume();
        synchronized (this) {
            paused = false;
            updateSensors();
        }
    }

    // MARK: Touch

    /**
     * One finger turns the view so that the picture follows the finger; two fingers zoom.
     */
    public boolean onTouchEvent(MotionEvent me) {
        BublRenderer r = renderer;
        if (r == null) return true;

        switch (me.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = me.getX();
                lastY = me.getY();
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                if (me.getPointerCount() == 2) {
                    pinchDistance = spacing(me);
                    pinchScale = r.getScale();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (me.getPointerCount() >= 2) {
                    float distance = spacing(me);
                    if (pinchDistance > 0 && distance > 0) {
                        // Spreading the fingers narrows the field of view.
                        r.setScale(pinchScale * pinchDistance / distance, cardboardEnabled);
                    }
                } else {
                    r.rotateWithDelta(-(me.getX() - lastX), -(me.getY() - lastY));
                    lastX = me.getX();
                    lastY = me.getY();
                }
                requestRender();
                break;

            case MotionEvent.ACTION_POINTER_UP:
                pinchDistance = 0;
                // Carry on turning from the finger that stays down.
                int remaining = me.getActionIndex() == 0 ? 1 : 0;
                lastX = me.getX(remaining);
                lastY = me.getY(remaining);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pinchDistance = 0;
                break;
        }
        return true;
    }

    protected static float spacing(MotionEvent me) {
        float x = me.getX(0) - me.getX(1);
        float y = me.getY(0) - me.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    // MARK: Gyroscope, cardboard and parallax

    /** The view follows the device's orientation. */
    public void enableGyroscopeControls() {
        synchronized (this) {
            gyroscopeEnabled = true;
            updateSensors();
        }
    }

    /** @param resetOrientation go back to the touch-controlled orientation */
    public void disableGyroscopeControls(boolean resetOrientation) {
        synchronized (this) {
            gyroscopeEnabled = false;
            updateSensors();
        }
        if (resetOrientation) resetOrientation();
    }

    /**
     * Side-by-side view for a VR viewer: the renderer draws half the width and each half of the
     * view shows it; the view follows the head, and the field of view is capped for VR.
     */
    public void enableCardboardControls(Activity activity) {
        synchronized (this) {
            cardboardEnabled = true;
            cardboardActivity = activity;
            updateSensors();
        }
        BublRenderer r = renderer;
        if (r != null) {
            if (viewWidth > 0) r.setSize(Math.max(1, viewWidth / 2), viewHeight);
            r.setScale(r.getScale(), true);
        }
        requestRender();
    }

    /** @param resetOrientation go back to the touch-controlled orientation */
    public void disableCardboardControls(boolean resetOrientation) {
        boolean wasEnabled;
        synchronized (this) {
            wasEnabled = cardboardEnabled;
            cardboardEnabled = false;
            cardboardActivity = null;
            updateSensors();
        }
        BublRenderer r = renderer;
        if (r != null && wasEnabled && viewWidth > 0) {
            r.setSize(viewWidth, viewHeight);
        }
        if (resetOrientation) resetOrientation();
        requestRender();
    }

    /**
     * The view turns as the device turns, and keeps each frame's pixels so that the last one
     * can be taken with frameImageAsync(false) after disableParallax.
     */
    public void enableParallax() {
        synchronized (this) {
            parallaxEnabled = true;
            lastGyroscopeTimestamp = 0;
            updateSensors();
        }
        BublRenderer r = renderer;
        if (r != null) r.setReadPixelsOnRender(true);
        requestRender();
    }

    public void disableParallax() {
        synchronized (this) {
            parallaxEnabled = false;
            updateSensors();
        }
        BublRenderer r = renderer;
        if (r != null) r.setReadPixelsOnRender(false);
    }

    public boolean isParallaxEnabled() {
        return parallaxEnabled;
    }

    protected void resetOrientation() {
        BublRenderer r = renderer;
        if (r != null) {
            r.setOrientation(new Quaternion());
            requestRender();
        }
    }

    /** Registers the sensors that the enabled modes need; none while paused. */
    protected void updateSensors() {
        if (sensorManager == null) return;

        boolean wantRotation = !paused && (gyroscopeEnabled || cardboardEnabled) && rotationSensor != null;
        if (wantRotation != rotationRegistered) {
            if (wantRotation) {
                sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_GAME);
            } else {
                sensorManager.unregisterListener(this, rotationSensor);
            }
            rotationRegistered = wantRotation;
        }

        boolean wantGyroscope = !paused && parallaxEnabled && gyroscopeSensor != null;
        if (wantGyroscope != gyroscopeRegistered) {
            if (wantGyroscope) {
                lastGyroscopeTimestamp = 0;
                sensorManager.registerListener(this, gyroscopeSensor, SensorManager.SENSOR_DELAY_GAME);
            } else {
                sensorManager.unregisterListener(this, gyroscopeSensor);
            }
            gyroscopeRegistered = wantGyroscope;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        BublRenderer r = renderer;
        if (r == null) return;

        if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            if (!parallaxEnabled) return;
            if (lastGyroscopeTimestamp != 0) {
                float dt = (event.timestamp - lastGyroscopeTimestamp) * 1e-9f;
                // Turning the device by an angle turns the view by the same angle:
                // rotateWithDelta takes PIXELS_PER_180 for PI. values[1] is the turn about the
                // device's y axis (positive to the left), values[0] about x (positive upward).
                float pixelsPerRadian = BublRenderer.PIXELS_PER_180 / BublRenderer.PI;
                r.rotateWithDelta(-event.values[1] * dt * pixelsPerRadian, -event.values[0] * dt * pixelsPerRadian);
                requestRender();
            }
            lastGyroscopeTimestamp = event.timestamp;
            return;
        }

        if (!gyroscopeEnabled && !cardboardEnabled) return;

        float[] rotation = new float[9];
        SensorManager.getRotationMatrixFromVector(rotation, event.values);
        r.setOrientation(orientationForRotation(remapForDisplay(rotation)));
        requestRender();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /** Takes the device frame of the rotation matrix to the frame of the screen as it is shown. */
    protected float[] remapForDisplay(float[] rotation) {
        Activity activity = cardboardActivity;
        WindowManager windowManager = (WindowManager) (activity != null ? activity : context).getSystemService(Context.WINDOW_SERVICE);
        int displayRotation = windowManager == null ? Surface.ROTATION_0 : windowManager.getDefaultDisplay().getRotation();

        float[] remapped = new float[9];
        switch (displayRotation) {
            case Surface.ROTATION_90:
                SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, remapped);
                return remapped;
            case Surface.ROTATION_180:
                SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, remapped);
                return remapped;
            case Surface.ROTATION_270:
                SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, remapped);
                return remapped;
            default:
                return rotation;
        }
    }

    /**
     * Orientation for BublRenderer from a device rotation matrix (row-major, device to world;
     * world x east, y north, z up). The device looks along its -z with +y up. The renderer's
     * camera looks along orientation * (0,0,1) with orientation * (0,1,0) as up, in a scene with
     * +y up whose content is mirrored in y and whose projection flips y back; so the camera's
     * forward is the mirrored view direction and its up the negated mirrored device up.
     */
    protected static Quaternion orientationForRotation(float[] R) {
        // world (x, y, z) to scene (x, z, -y), then the mirror in y: (x, -z, -y)
        // forward: device -z in world is -(R[2], R[5], R[8])
        float fx = -R[2], fy = -R[5], fz = -R[8];
        float[] forward = { fx, -fz, -fy };
        // up: device +y in world is (R[1], R[4], R[7]); mirrored, then negated
        float ux = R[1], uy = R[4], uz = R[7];
        float[] up = { -ux, uz, uy };
        // the third column completes a right-handed basis: x = y cross z
        float[] side = {
                up[1] * forward[2] - up[2] * forward[1],
                up[2] * forward[0] - up[0] * forward[2],
                up[0] * forward[1] - up[1] * forward[0]
        };
        return quaternionFromBasis(side, up, forward);
    }

    /** Quaternion of the rotation whose matrix has the columns x, y, z */
    protected static Quaternion quaternionFromBasis(float[] x, float[] y, float[] z) {
        float m00 = x[0], m10 = x[1], m20 = x[2];
        float m01 = y[0], m11 = y[1], m21 = y[2];
        float m02 = z[0], m12 = z[1], m22 = z[2];
        float trace = m00 + m11 + m22;
        float qx, qy, qz, qw;
        if (trace > 0) {
            float s = (float) Math.sqrt(trace + 1.0) * 2;
            qw = 0.25f * s;
            qx = (m21 - m12) / s;
            qy = (m02 - m20) / s;
            qz = (m10 - m01) / s;
        } else if (m00 > m11 && m00 > m22) {
            float s = (float) Math.sqrt(1.0 + m00 - m11 - m22) * 2;
            qw = (m21 - m12) / s;
            qx = 0.25f * s;
            qy = (m01 + m10) / s;
            qz = (m02 + m20) / s;
        } else if (m11 > m22) {
            float s = (float) Math.sqrt(1.0 + m11 - m00 - m22) * 2;
            qw = (m02 - m20) / s;
            qx = (m01 + m10) / s;
            qy = 0.25f * s;
            qz = (m12 + m21) / s;
        } else {
            float s = (float) Math.sqrt(1.0 + m22 - m00 - m11) * 2;
            qw = (m10 - m01) / s;
            qx = (m02 + m20) / s;
            qy = (m12 + m21) / s;
            qz = 0.25f * s;
        }
        return new Quaternion(qx, qy, qz, qw);
    }

    // MARK: Decoding

    /**
     * Takes the decoded output of a stream's codecs, whose input the stream's threads feed: video
     * frames go to the surface texture and so to the view, audio to an AudioTrack. The codecs
     * may still be starting; their output is awaited. started gets its result when the first
     * video frame is shown.
     */
    public void startDecoding(MediaCodec videoDecoder, BublRTPQueue videoQueue, MediaCodec audioDecoder,
                              BublRTPQueue audioQueue, MediaFormat audioFormat, TaskCompletionSource started) {
        this.videoQueue = videoQueue;
        this.audioQueue = audioQueue;

        videoOutputThread = new Thread(() -> {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            try {
                while (!Thread.interrupted()) {
                    int index = dequeueOutput(videoDecoder, info);
                    if (index >= 0) {
                        videoDecoder.releaseOutputBuffer(index, true);
                        if (started != null) started.trySetResult(null);
                    }
                }
            } catch (InterruptedException e) {
                // stopped
            } catch (IllegalStateException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        });

        if (audioDecoder != null && audioFormat != null) {
            audioTrack = createAudioTrack(audioFormat);
            audioTrack.play();
            final AudioTrack track = audioTrack;
            audioOutputThread = new Thread(() -> {
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                try {
                    while (!Thread.interrupted()) {
                        int index = dequeueOutput(audioDecoder, info);
                        if (index >= 0) {
                            ByteBuffer buffer = audioDecoder.getOutputBuffer(index);
                            byte[] pcm = new byte[info.size];
                            buffer.position(info.offset);
                            buffer.get(pcm);
                            track.write(pcm, 0, info.size);
                            audioDecoder.releaseOutputBuffer(index, false);
                        }
                    }
                } catch (InterruptedException e) {
                    // stopped
                } catch (IllegalStateException e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            });
            audioOutputThread.start();
        }

        videoOutputThread.start();
    }

    /**
     * Waits for the codec's next output buffer; until the stream's thread has started the codec,
     * waits for that.
     */
    protected static int dequeueOutput(MediaCodec decoder, MediaCodec.BufferInfo info) throws InterruptedException {
        try {
            return decoder.dequeueOutputBuffer(info, DECODER_TIMEOUT);
        } catch (IllegalStateException e) {
            // not started yet
            Thread.sleep(DECODER_TIMEOUT / 1000);
            return MediaCodec.INFO_TRY_AGAIN_LATER;
        }
    }

    protected static AudioTrack createAudioTrack(MediaFormat format) {
        int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channelConfig = channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        // 200 ms of 16-bit PCM, or the platform's minimum if that is more
        int bufferSize = Math.max(AudioTrack.getMinBufferSize(rate, channelConfig, AudioFormat.ENCODING_PCM_16BIT),
                rate * channels * 2 / 5);
        return new AudioTrack(AudioManager.STREAM_MUSIC, rate, channelConfig,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
    }

    /**
     * Stops taking output and waits for that to end, before the codecs are stopped; the
     * packets still queued for them are dropped.
     */
    public void stopDecoding() throws InterruptedException {
        Thread video = videoOutputThread;
        Thread audio = audioOutputThread;
        videoOutputThread = null;
        audioOutputThread = null;

        if (video != null) video.interrupt();
        if (audio != null) audio.interrupt();
        if (video != null) video.join();
        if (audio != null) audio.join();

        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
        if (videoQueue != null) videoQueue.clear();
        if (audioQueue != null) audioQueue.clear();
        videoQueue = null;
        audioQueue = null;
    }
}

/*
 * Plays a camera's live RTSP stream into a GL view. The constructor picks the renderer for the
 * view. startStream starts the camera's stream command, and when the first progress update carries
 * an endpoint it builds the rtsp URI and starts a worker thread that tries to play it. Each stream
 * shares a completion source, a cancellation token source and that thread, guarded by the
 * controller's monitor. A cancel, the camera command ending or a playback error each complete the
 * task and interrupt the thread.
 */
package com.braneto.android.streaming;

import android.content.Context;
import android.opengl.GLSurfaceView;

import bolts.CancellationTokenSource;
import bolts.Capture;
import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.braneto.android.calibration.model.CameraCalibration;
import com.braneto.android.camera.CameraProvider;
import com.braneto.android.renderer.BublRenderer;
import com.braneto.android.renderer.BublRendererView;
import com.braneto.android.renderer.BublViewRenderer;
import com.braneto.android.scarlet.Osc;
import com.braneto.android.scarlet.OscClientManager;
import com.braneto.android.stream.BublRTSPConnection;
import com.braneto.android.util.BublQueue;
import com.google.vrtoolkit.cardboard.CardboardView;

import java.io.IOException;

import org.apache.http.HttpException;

public class BublStreamController {

    private BublViewRenderer viewRenderer;
    private Thread streamThread;
    /**
     * Token source of the current stream, also handed to the camera's stream command; stopStream
     * cancels it, and its registered callback then cancels the task and interrupts the thread.
     */
    private CancellationTokenSource cancellationTokenSource;
    /**
     * Completes once per stream with a result, an error or a cancel; null until the first
     * startStream.
     */
    private TaskCompletionSource tcs;
    /**
     * Task handed to callers; it follows tcs, and on an error it also cancels the stream's token.
     */
    private Task tcsTask;

    /**
     * Cardboard views get a new renderer with distortion correction and the settings button off.
     * Any other view must be a BublRendererView, or the cast throws ClassCastException. Both kinds
     * get their surface texture set up.
     */
    public static BublViewRenderer surfaceViewRenderer(Context context, GLSurfaceView surfaceView) {

        BublViewRenderer viewRenderer;

        if (surfaceView instanceof CardboardView) {

            CardboardView cardboardView = (CardboardView) surfaceView;

            cardboardView.setDistortionCorrectionEnabled(false);
            cardboardView.setSettingsButtonEnabled(false);
            viewRenderer = new BublViewRenderer(context, cardboardView);
        } else {
            BublRendererView rendererView = (BublRendererView) surfaceView;
            viewRenderer = rendererView.getViewRenderer();
        }

        viewRenderer.setupSurfaceTexture();

        return viewRenderer;
    }

    public BublStreamController(final Context context, GLSurfaceView surfaceView) {

        viewRenderer = surfaceViewRenderer(context, surfaceView);

        // When the surface callback runs, the renderer skips the equirect step and treats its
        // input as not equirect.
        viewRenderer.setSurfaceCallback(new BublQueue.Callback() {
            public void invoke() {
                viewRenderer.getRenderer().setSkipEquirect(true);
                viewRenderer.getRenderer().setEquirectInput(false);
            }
        });
    }

    public boolean isStreaming() {
        // True while the worker thread runs or the task is unfinished, which covers the wait
        // before the endpoint is known; false before any start.
        return (streamThread != null && streamThread.isAlive()) || (tcs != null && !tcs.getTask().isCompleted());
    }

    public Task startStream(final CameraProvider camera, final CameraCalibration calibration) {

        synchronized (this) {
            // A new stream starts only when none exists or the last one completed; otherwise the
            // running stream's task is returned unchanged. stopStream first cancels the previous
            // token.
            if (tcs == null || tcs.getTask().isCompleted()) {
                try {
                    stopStream();
                }
                catch (InterruptedException e) {
                }

                // Set once, by the first progress update with an endpoint; the null check there
                // keeps the thread from being started twice, which would throw
                // IllegalThreadStateException.
                final Capture<String> streamUri = new Capture<>();

                // Shadows the field so each stream's callbacks complete only their own source,
                // even after a later start replaces the field.
                final TaskCompletionSource tcs = new TaskCompletionSource<>();

                final CancellationTokenSource cancel = new CancellationTokenSource();

                // Calibration goes through the renderer's queue rather than being set on this
                // thread.
                getViewRenderer().async(new BublQueue.Callback() {
                    @Override
                    public void invoke() {

                        BublRenderer renderer = BublStreamController.this.getViewRenderer().getRenderer();

                        renderer.setCalibration(calibration);
                    }
                });

                final Thread streamThread = new Thread(new Runnable() {
                    public void run() {

                        Exception ex = null;

                        // Try to connect to the RTSP stream a few times before giving up.
                        for (int i = 0; i < 5; i++) {

                            try {
                                // Each of the up to five attempts waits one second first, so the
                                // camera has time to open the endpoint. An interrupt (the stream
                                // was cancelled or its command ended) ends the attempts.
                                Thread.sleep(1000);
                            }
                            catch (Exception exc) {
                                break;
                            }

                            try {
                                BublRTSPConnection.playStream(streamUri.get(), viewRenderer, tcs);

                                // The stream played: an earlier attempt's failure no longer counts.
                                ex = null;
                                break;
                            }
                            catch (HttpException e) {
                                ex = e;
                            }
                            catch (IOException e) {
                                ex = e;
                            }

                            // A cancel that came during a failed attempt ends the attempts too.
                            if (cancel.isCancellationRequested()) {
                                break;
                            }
                        }

                        // Outcome: an error if the last attempt failed, cancelled if the token was
                        // cancelled, otherwise a null result. Five IOExceptions in a row end as an
                        // error holding the fifth. The trySet calls do nothing if a callback
                        // already completed the source.
                        if (ex != null) {
                            tcs.trySetError(ex);
                        }
                        else if (cancel.isCancellationRequested()) {
                            tcs.trySetCancelled();
                        }
                        else {
                            tcs.trySetResult(null);
                        }
                    }
                });

                // Runs on cancel, from stopStream or from a faulted task. The monitor keeps it
                // from overlapping the progress callback that starts the thread.
                cancel.getToken().register(new Runnable() {
                    @Override
                    public void run() {

                        synchronized (BublStreamController.this) {
                            tcs.trySetCancelled();
                            streamThread.interrupt();
                        }
                    }
                });

                camera.getCameraManager().stream(cancel.getToken(), new OscClientManager.CommandStatusCallback() {
                    @Override
                    public void invoke(Osc.Progress progress) {

                        Osc.StreamProgress status = (Osc.StreamProgress)progress;

                        if (streamUri.get() == null && status.getBublStreamEndpoint() != null) {

                            synchronized (BublStreamController.this) {
                                streamUri.set(String.format("rtsp://%s:%d/%s", camera.getCameraManager().getHost(), status.getBublStreamPort(), status.getBublStreamEndpoint()));

                                // A cancel that came before the endpoint means the thread is never
                                // started.
                                if (cancel.isCancellationRequested()) {
                                    tcs.trySetCancelled();
                                } else if (!tcs.getTask().isCompleted()) {
                                    streamThread.start();
                                }
                            }
                        }

                        // Applied on every progress update, so a change in flip state mid-stream
                        // is followed; through the renderer's queue, which holds it until the view
                        // has made its renderer.
                        getViewRenderer().async(() -> getViewRenderer().getRenderer().setInvertedInput(status.isLiveStreamFlipped()));
                    }
                }).continueWithTask(new Continuation() {
                    @Override
                    public Object then(Task task) throws Exception {
                        // The camera's stream command ended, so the playback ends too.
                        synchronized (BublStreamController.this) {
                            // Runs however the command ended, whether by result, error or cancel,
                            // since continueWithTask passes every outcome.
                            tcs.trySetCancelled();
                            streamThread.interrupt();
                            return null;
                        }
                    }
                });

                // Published inside the locked block, so callbacks that take the monitor wait until
                // the whole stream is wired, and stopStream and isStreaming see it from here on.
                BublStreamController.this.streamThread = streamThread;
                cancellationTokenSource = cancel;
                BublStreamController.this.tcs = tcs;
                tcsTask = tcs.getTask().continueWithTask(new Continuation() {
                    @Override
                    public Object then(Task task) throws Exception {
                        synchronized (BublStreamController.this) {
                            // A playback error cancels the token, which also stops the camera
                            // command through the token it was given.
                            if (task.isFaulted()) {
                                cancel.cancel();
                            }
                            return task;
                        }
                    }
                });
            }
        }

        // Returns the new stream's task, or the running stream's task when one was already in
        // progress.
        return tcs != null ? tcsTask : null;
    }

    public void stopStream() throws InterruptedException {

        // Does nothing before the first start. The stream ends asynchronously through the token's
        // callback, so isStreaming may stay true briefly after this returns.
        synchronized (this) {
            if (cancellationTokenSource != null) {
                cancellationTokenSource.cancel();
            }
        }
    }

    public BublViewRenderer getViewRenderer() { return viewRenderer; }

    /**
     * Only forwards lifecycle to the view renderer; a running stream is left as it is.
     */
    public void onPause() { viewRenderer.onPause(); }
    public void onResume(){ viewRenderer.onResume(); }
}

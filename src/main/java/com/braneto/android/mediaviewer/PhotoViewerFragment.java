/*
 * Loads a photo file and hands it to the viewer's renderer. didLoadMedia decodes the file on a
 * background thread and shrinks and rewrites it when the texture code reports it as too large. It
 * then records file size and resolution, reads camera calibration from the image metadata, and
 * registers a surface callback that configures the renderer and uploads the bitmap. A
 * TaskCompletionSource joins these steps: it completes once the render work runs, or fails if the
 * background step throws. Its UI-thread continuation either dismisses the loader and shows the
 * controls, or posts an error and finishes the activity.
 */
package com.braneto.android.mediaviewer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import bolts.Capture;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.braneto.android.R;
import com.braneto.android.calibration.model.CalibrationMetadata;
import com.braneto.android.calibration.model.CameraCalibration;
import com.braneto.android.calibration.parser.BublExifReader;
import com.braneto.android.notificationsystem.BublNotificationManager;
import com.braneto.android.renderer.BublRenderer;
import com.braneto.android.renderer.gl.Texture;
import com.braneto.android.storage.BublStorage;
import com.braneto.android.storage.MediaMetadata;
import com.braneto.android.storage.Size;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * PhotoViewerFragment handles rendering and viewing a photo.
 */
public class PhotoViewerFragment extends AbsViewerFragment {

    /**
     * A photo has no playback, so the seek bar's container and the play button are removed from
     * the shared controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        ((ViewGroup)commonControlsView).removeView((View)seekBar.getParent());
        ((ViewGroup)commonControlsView).removeView(playButton);
    }

    @Override
    protected void didLoadMedia(Uri request) {
        // The error path uses trySetError, so it does not throw if this source has already been
        // completed.
        TaskCompletionSource tcs = new TaskCompletionSource();

        Task.callInBackground(() -> {
            // Throwing faults the background task, and the continuation below turns that into an
            // error on tcs.
            if (getActivity() == null) {
                throw new Exception();
            }
            isLoaded = true;

            InputStream stream = new FileInputStream(request.getPath());

            // Clean up any existing memory before reading the photo
            System.gc();

            Capture<Bitmap> bitmap = new Capture<>();
            bitmap.set(BitmapFactory.decodeStream(stream));
            stream.close();

            // shrink photos that are too big and rewrite the file
            if (Texture.willResizeBitmap(bitmap.get())) {
                setLoader(LoaderTaskType.OptimizingImage);
                bitmap.set(Texture.resizeBitmap(bitmap.get()));

                try {
                    // Overwrites the source photo with the resized JPEG at quality 100, then
                    // decodes it again so the bitmap in memory matches the file now on disk.
                    OutputStream ostream = new FileOutputStream(request.getPath());
                    bitmap.get().compress(Bitmap.CompressFormat.JPEG, 100, ostream);
                    // The resized bitmap is released before re-reading, so only one copy is
                    // referenced at a time.
                    bitmap.set(null);
                    ostream.close();

                    FileInputStream istream = new FileInputStream(request.getPath());
                    bitmap.set(BitmapFactory.decodeStream(istream));
                    istream.close();
                } catch (FileNotFoundException e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                } catch (IOException e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            }

            MediaMetadata mediaMetadata = new MediaMetadata();
            // Read after any rewrite, so the size is that of the resized file.
            mediaMetadata.setFileSize(new File(request.getPath()).length());
            mediaMetadata.setResolution(new Size(bitmap.get().getWidth(), bitmap.get().getHeight()));
            getMediaStatus().setMediaMetadata(mediaMetadata);

            final Capture<CameraCalibration> calibration = new Capture<>();
            CalibrationMetadata makerMetadata = BublExifReader.parseMetadataFromImage(getActivity(), Uri.parse(request.toString()), media);

            // Calibration is used only for input that is not equirectangular and has readable
            // maker metadata; otherwise the capture stays null and the renderer's calibration is
            // left untouched.
            if (!media.isEquirect() && makerMetadata != null) {
                calibration.set(makerMetadata.getCalibration());
            }

            // This runs once the render surface is ready, after the background step has returned;
            // the captures carry the bitmap and calibration into it.
            viewRenderer.setSurfaceCallback(() -> {
                BublRenderer renderer = viewRenderer.getRenderer();
                Texture.willResizeBitmap(null);

                renderer.setSkipEquirect(false);

                renderer.setEquirectInput(media.isEquirect());

                if (calibration.get() != null) {
                    renderer.setCalibration(calibration.get());
                }

                if (makerMetadata != null) {
                    renderer.setInvertedInput(makerMetadata.isInvertedInput());
                }

                // if we are going to generate alpha maps, show that in the loader...
                if (calibration.get() == null || new File(BublStorage.sharedInstance(getActivity()).getCache().getCalibrationPath((calibration.get()))).exists()) {
                    this.setLoader(LoaderTaskType.PreparingToRender);
                } else {
                    this.setLoader(LoaderTaskType.GeneratingAlphaMaps);
                }
                renderer.fillInputTexture(bitmap.get());
                viewRenderer.requestRender();

                // By the time this queued work runs, the bitmap has been uploaded to the texture,
                // so it can be recycled and the load marked done.
                viewRenderer.async (() -> {
                    // once the render is complete, recycle the bitmap and finish loading
                    bitmap.get().recycle();

                    tcs.setResult(null);
                });
            });
            return null;
        }).continueWith(task -> {
            // pass a failed load on so the error path runs
            if (task.isFaulted()) {
                tcs.trySetError(task.getError());
            }
            return null;
        });

        // Runs on the UI thread because both branches touch views or the activity.
        tcs.getTask().continueWith(task -> {
            if (task.isFaulted()) {
                BublNotificationManager.sharedInstance().postSimpleNotificationWithMessage(getString(R.string.media_player_error));

                if (getActivity() != null) {
                    getActivity().finish();
                }
            } else {
                this.setLoader(LoaderTaskType.None);
                this.dismissLoader();

                commonControlsView.setVisibility(View.VISIBLE);
                delayedHideControls();
            }

            // Reached on both success and failure, so the load is always marked complete.
            this.loadingMediaComplete();
            return null;
        }, Task.UI_THREAD_EXECUTOR);

    }

}

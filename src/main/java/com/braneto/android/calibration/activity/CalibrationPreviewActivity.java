/*
 * Previews one media item with calibration read from its image metadata, then sends it to upload,
 * with a login step first when needed. onCreate takes the media and its provider from the intent
 * extras, reads metadata and decodes the bitmap, then sets a surface callback that sets up the
 * renderer and fills its input texture. onDestroy passes the media to removeSerializableMedia, and
 * proceed calls itself again after a login task succeeds.
 */
package com.braneto.android.calibration.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import bolts.Capture;

import butterknife.ButterKnife;

import com.braneto.android.R;
import com.braneto.android.base.BublTaskActivity;
import com.braneto.android.calibration.model.CalibrationMetadata;
import com.braneto.android.calibration.model.CameraCalibration;
import com.braneto.android.calibration.parser.BublExifReader;
import com.braneto.android.login.LoginActivity;
import com.braneto.android.renderer.BublRenderer;
import com.braneto.android.renderer.BublRendererView;
import com.braneto.android.renderer.BublViewRenderer;
import com.braneto.android.storage.BublProviderUtils;
import com.braneto.android.storage.CloudProvider;
import com.braneto.android.storage.InternalProvider;
import com.braneto.android.storage.Media;

public class CalibrationPreviewActivity extends BublTaskActivity {

    BublRendererView rendererView;

    protected Media media;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_calibration_preview);

        ButterKnife.inject(this);

        Bundle bundle = getIntent().getExtras();
        media = BublProviderUtils.getMediaFromBundle(bundle);

        // The provider in the bundle is cast to InternalProvider; a provider of any other type
        // throws ClassCastException here.
        final InternalProvider provider = (InternalProvider) BublProviderUtils.getProviderFromBundle(this, bundle);
        final Uri mediaUri = Uri.parse(provider.getMediaPath(media));

        // Capture lets the lambda below read the calibration. It stays null when no metadata is
        // found, and that null is passed to setCalibration.
        final Capture<CameraCalibration> calibration = new Capture<>();
        final CalibrationMetadata makerNote = BublExifReader.parseMetadataFromImage(this, mediaUri, media);
        if (makerNote != null) {
            calibration.set(makerNote.getCalibration());
        }

        final BublViewRenderer viewRenderer = rendererView.getViewRenderer();
        viewRenderer.setupSurfaceTexture();
        // The file is decoded here, before the surface callback runs, and the callback closes over
        // this bitmap.
        final Bitmap bitmap = BitmapFactory.decodeFile(provider.getMediaPath(media));
        viewRenderer.setSurfaceCallback(() -> {
            BublRenderer renderer = viewRenderer.getRenderer();
            renderer.setEquirectInput(false);
            renderer.setCalibration(calibration.get());
            if (makerNote != null) {
                // Inversion is set only when metadata was parsed; otherwise setInvertedInput is
                // not called.
                renderer.setInvertedInput(makerNote.isInvertedInput());
            }
            renderer.fillInputTexture(bitmap);
            viewRenderer.requestRender();

            // Recycling is handed to async only after fillInputTexture has used the bitmap.
            viewRenderer.async(bitmap::recycle);
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BublProviderUtils.removeSerializableMedia(media);
    }

    protected void cancelButtonPressed() {
        finish();
    }

    protected void proceed() {
        // Authorization is checked on every call, so after login this runs again and opens login
        // once more if it still fails.
        if (CloudProvider.getProvider(this).isAuthorized()) {
            Intent intent = new Intent(this, CalibrationUploadActivity.class);
            BublProviderUtils.createBundleWithMedia(media, intent);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, LoginActivity.class);
            // onSuccess runs only when the login task succeeds; on failure or cancellation the
            // user stays on the preview.
            startTaskActivity(intent).onSuccess(task -> {
                proceed();
                return null;
            });
        }
    }
}

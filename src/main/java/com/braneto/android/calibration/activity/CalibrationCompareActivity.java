/*
 * Shows one stored photo twice so the user can compare two calibrations, then accepts, retries or
 * cancels the pending calibration. onCreate decodes the photo from the internal provider and
 * renders one copy with the calibration held by the cloud calibration status manager (top) and
 * another with the metadata read from the image itself (bottom). Touching the shared touch view
 * slides the bottom bar away until the finger lifts. All three buttons read or clear the same
 * calibration status manager, and accept only stores the calibration when a known camera's MAC
 * address matches the calibration's.
 */
package com.braneto.android.calibration.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.braneto.android.R;
import com.braneto.android.base.BublBaseActivity;
import com.braneto.android.bublcloud.BWS;
import com.braneto.android.calibration.model.CalibrationMetadata;
import com.braneto.android.calibration.model.CameraCalibration;
import com.braneto.android.calibration.parser.BublExifReader;
import com.braneto.android.camera.CameraProvider;
import com.braneto.android.renderer.BublRenderer;
import com.braneto.android.renderer.BublRendererView;
import com.braneto.android.renderer.BublViewRenderer;
import com.braneto.android.renderer.gl.Texture;
import com.braneto.android.storage.BublProviderUtils;
import com.braneto.android.storage.BublStorage;
import com.braneto.android.storage.CloudProvider;
import com.braneto.android.storage.InternalProvider;
import com.braneto.android.storage.Media;
import com.braneto.android.storage.Provider;
import com.braneto.android.ui.SettingsActivity;
import com.braneto.android.util.UnifiedTouchView;
import com.crashlytics.android.Crashlytics;

public class CalibrationCompareActivity extends BublBaseActivity {

    protected Media media;

    ProgressBar bottomProgressBar;
    ProgressBar topProgressBar;

    BublRendererView topRendererView;
    BublRendererView bottomRendererView;
    UnifiedTouchView unifiedTouchView;
    LinearLayout buttonsLayout;
    TextView bottomTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibration_compare);
        ButterKnife.inject(this);

        // Returning false leaves the event unconsumed, so the UnifiedTouchView still handles the
        // touch after the bar is hidden or shown.
        unifiedTouchView.setOnTouchListener((v, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                hideBottomBar();
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                showBottomBar();
            }
            return false;
        });

        unifiedTouchView.addChild(topRendererView);
        unifiedTouchView.addChild(bottomRendererView);

        Bundle bundle = getIntent().getExtras();
        media = BublProviderUtils.getMediaFromBundle(bundle);

        // The cast assumes the bundle names an InternalProvider; any other provider type throws
        // ClassCastException here, before the try block, so it is not caught.
        InternalProvider internalProvider =
                (InternalProvider) BublProviderUtils.getProviderFromBundle(this, bundle);
        try {
            // decodeFile returns null when the file cannot be decoded; the copy on the next line
            // then throws, and the catch below logs it so neither view is set up.
            Bitmap topBitmap = BitmapFactory.decodeFile(internalProvider.getMediaPath(media));
            // A mutable copy gives each renderer its own bitmap, because setupRenderView recycles
            // the bitmap it was handed; sharing one would recycle it before the other view had
            // used it.
            Bitmap bottomBitmap = topBitmap.copy(topBitmap.getConfig(), true);


            BWS.Calibration.Response statusResponse = CloudProvider.getProvider(this).getCalibrationStatusManager().getCalibration();
            CameraCalibration cameraCalibration = CameraCalibration.deserializeFromMap(statusResponse.calibration);
            CalibrationMetadata topMetadata;
            CalibrationMetadata bottomMetadata = BublExifReader.parseMetadataFromImage(this, Uri.parse(internalProvider.getMediaPath(media)), media);
            // When the image has no readable calibration metadata, neither view is set up, so the
            // progress bars keep whatever visibility the layout gives them.
            if (bottomMetadata != null) {
                // The top view uses the server-side calibration but takes the inverted-input flag
                // from the image, so both renders treat the pixel data the same way and differ
                // only in calibration.
                topMetadata = new CalibrationMetadata(cameraCalibration, bottomMetadata.isInvertedInput());

                setupRenderView(topRendererView.getViewRenderer(), topBitmap, topMetadata, topProgressBar);
                setupRenderView(bottomRendererView.getViewRenderer(), bottomBitmap, bottomMetadata, bottomProgressBar);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BublProviderUtils.removeSerializableMedia(media);
    }

    public void showBottomBar() {
        bottomTextView.animate().translationY(0);
        buttonsLayout.animate().translationY(0);
    }

    public void hideBottomBar() {
        // Both views move down by the buttons layout's height, so the text view moves together
        // with the buttons rather than by its own height.
        buttonsLayout.animate().translationY(buttonsLayout.getHeight());
        bottomTextView.animate().translationY(buttonsLayout.getHeight());
    }

    /**
     * Render the JPEG with a certain calibration profile.
     */
    private void setupRenderView(final BublViewRenderer viewRenderer, final Bitmap bitmap, final CalibrationMetadata calibrationMetadata, final ProgressBar progressBar) {
        // The spinner shows straight away and is hidden only in the async callback at the end of
        // rendering.
        progressBar.setVisibility(View.VISIBLE);
        // All renderer setup is deferred to the surface callback, so the renderer is configured
        // only once the view's surface exists.
        viewRenderer.setSurfaceCallback(() -> {
            BublRenderer renderer = viewRenderer.getRenderer();

            Texture.willResizeBitmap(null);
            renderer.setCalibration(calibrationMetadata.getCalibration());
            renderer.setInvertedInput(calibrationMetadata.isInvertedInput());
            renderer.setSkipEquirect(false);
            // Both equirect flags are false, so the bitmap is treated as raw camera input and the
            // calibration is applied to it.
            renderer.setEquirectInput(false);
            renderer.fillInputTexture(bitmap);

            viewRenderer.requestRender();
            // The async callback runs off the UI thread, so the progress bar change is posted back
            // with runOnUiThread; the bitmap is recycled only here, after fillInputTexture has
            // already consumed it.
            viewRenderer.async(() -> {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                });
                bitmap.recycle();
            });
        });
    }

    protected void cancelButtonPressed() {
        // Clearing the status discards the pending calibration; FLAG_ACTIVITY_CLEAR_TOP finishes
        // any activities above an existing SettingsActivity instead of stacking a new one on top.
        CloudProvider.getProvider(this).getCalibrationStatusManager().clear(this);
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    protected void retryButtonPressed() {
        // Same discard as cancel, but returns to thumbnail selection so the user can pick another
        // image and calibrate again.
        CloudProvider.getProvider(this).getCalibrationStatusManager().clear(this);
        Intent intent = new Intent(this, CalibrationThumbnailsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    protected void acceptButtonPressed() {
        boolean calibrationMacFound = false;

        // Provider type 8 is a camera.
        for (Provider provider : BublStorage.sharedInstance().providersForType(CameraProvider.PROVIDER_TYPE)) {
            CameraProvider cameraProvider = (CameraProvider) provider;

            BWS.Calibration.Response statusResponse = CloudProvider.getProvider(this).getCalibrationStatusManager().getCalibration();
            // MACs are compared with colons removed and case ignored, so "AA:BB:CC:11:22:33"
            // matches "aabbcc112233".
            String calibrationMac = statusResponse.mac_address.replace(":", "");
            String cameraMac = cameraProvider.getMacAddress().replace(":", "");
            if (cameraMac.equalsIgnoreCase(calibrationMac)) {
                calibrationMacFound = true;
                // The calibration is read again and sent to the cloud before clear runs, because
                // clear discards what getCalibration returns.
                CloudProvider.getProvider(this).updateCalibration(
                        CloudProvider.getProvider(this).getCalibrationStatusManager().getCalibration());
                CloudProvider.getProvider(this).getCalibrationStatusManager().clear(this);
                Intent intent = new Intent(this, CalibrationDoneActivity.class);
                BublProviderUtils.createBundleWithMedia(media, intent);
                startActivity(intent);
                // Stopping at the first match matters: a later loop pass would read the
                // calibration again after it has been cleared.
                break;
            }
        }

        // Also reached when no camera provider exists at all; the OK button has no listener, so it
        // only dismisses the alert and the user stays on this screen.
        if (!calibrationMacFound) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(getString(R.string.calibration_compare_error_alert_title));
            alert.setMessage(getString(R.string.calibration_compare_error_alert_message));
            alert.setNeutralButton(R.string.calibration_compare_error_alert_button_ok, null);
            alert.show();
        }
    }
}

/*
 * Final calibration screen that shows a rendered thumbnail of the media passed in the intent and
 * returns to settings when done is pressed. onCreate reads the media from the bundle and loads the
 * thumbnail asynchronously, setting it on the image view on the UI thread. onDestroy passes the
 * same media to BublProviderUtils.removeSerializableMedia.
 */
package com.braneto.android.calibration.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import bolts.Task;

import butterknife.ButterKnife;

import com.braneto.android.R;
import com.braneto.android.base.BublBaseActivity;
import com.braneto.android.storage.BublProviderUtils;
import com.braneto.android.storage.Media;
import com.braneto.android.thumbnails.MediaThumbnailKt;
import com.braneto.android.ui.SettingsActivity;

public class CalibrationDoneActivity extends BublBaseActivity {

    protected Media media;

    ImageView calibrationImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibration_done);
        ButterKnife.inject(this);

        Bundle bundle = getIntent().getExtras();
        media = BublProviderUtils.getMediaFromBundle(bundle);

        // onSuccess runs only when the thumbnail task succeeds, so on failure the image view stays
        // empty; UI_THREAD_EXECUTOR lets setImageBitmap run on the UI thread. The continuation
        // returns null because it has no result to pass on.
        MediaThumbnailKt.getRenderedThumbnail(media, this).onSuccess(res -> {
            Bitmap bitmap = res.getResult();
            calibrationImageView.setImageBitmap(bitmap);
            return null;
        }, Task.UI_THREAD_EXECUTOR);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BublProviderUtils.removeSerializableMedia(media);
    }

    private void exit() {
        Intent intent = new Intent(this, SettingsActivity.class);
        // CLEAR_TOP finishes the calibration activities stacked above an existing
        // SettingsActivity, so back does not return into the calibration flow.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    protected void doneButtonPressed() {
        exit();
    }
}

package com.braneto.android.mediaviewer;

import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import bolts.Task;

import com.braneto.android.R;
import com.braneto.android.base.BublTaskActivity;
import com.braneto.android.storage.BublProviderUtils;
import com.braneto.android.storage.Media;

/**
 * MediaActivity that sets up the proper media fragment for viewing media.
 */
public class MediaActivity extends BublTaskActivity {

    private Media media;

    private AbsViewerFragment fragment;

    @Override
    protected void onCreate(Bundle bundle) {
        // Set before super.onCreate so the flag is in place when the base class's onCreate runs.
        isVerticalTransition = true;

        super.onCreate(bundle);
        // setStatusBarColor exists only from API 21, so older devices keep the default status bar.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.bubl_black));
        }
        setContentView(R.layout.activity_media);

        Bundle extras = getIntent().getExtras();
        media = BublProviderUtils.getMediaFromBundle(extras);

        if (media == null) {
            finish();
        } else if (bundle != null) {
            // Recreated, e.g. after a rotation: the fragment manager has restored the viewer.
            fragment = (AbsViewerFragment) getFragmentManager().findFragmentById(R.id.container);
        } else {
            // The fragment stays null until this runs, which onBackPressed allows for.
            Task.call(() -> {
                // media type 1 is a photo
                if (media.getMediaType() == Media.TypePhoto) {
                    fragment = new PhotoViewerFragment();
                } else {
                    fragment = new VideoViewerFragment();
                }

                getFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
                return null;
            }, Task.UI_THREAD_EXECUTOR);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // This also runs when media was null and the activity finished early. A recreated
        // activity (a rotation) reads the media from the same intent, so it is kept for it.
        if (isFinishing()) {
            BublProviderUtils.removeSerializableMedia(media);
        }
    }

    @Override
    public void onBackPressed() {
        // Back only closes the drawer when the fragment reports it did; otherwise it leaves the
        // activity.
        if (fragment == null || !fragment.requestCloseDrawer()) {
            super.onBackPressed();
        }
    }
}

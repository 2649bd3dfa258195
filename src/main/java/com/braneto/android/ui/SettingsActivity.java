/*
 * Runs the settings screen, which links to the account, camera, realignment, about, support,
 * tutorial and update pages and shows the app version and a camera update badge. The badge is set
 * from the discovered camera on each resume, then kept current by UpdateAvailableEvent and
 * UpdateUnavailableEvent on the default EventBus. The activity is registered on that bus from
 * onCreate to onDestroy. A LastCaptureShowAllFilesEvent sets a flag that makes the next resume
 * finish the screen. The account row starts its screen through startTaskActivity, and a successful
 * result opens the account page.
 */
package com.braneto.android.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.braneto.android.R;
import com.braneto.android.base.BublTaskActivity;
import com.braneto.android.calibration.activity.CalibrationInstructionsExplanationActivity;
import com.braneto.android.calibration.activity.CalibrationUploadActivity;
import com.braneto.android.camera.CameraDiscoveryService;
import com.braneto.android.camera.UpdateAvailableEvent;
import com.braneto.android.camera.UpdateUnavailableEvent;
import com.braneto.android.cameraConnection.CameraDetailActivity;
import com.braneto.android.cameraConnection.CameraUpdateActivity;
import com.braneto.android.login.LoginActivity;
import com.braneto.android.onboarding.Onboarding;
import com.braneto.android.record.LastCaptureShowAllFilesEvent;
import com.braneto.android.storage.BublProviderUtils;
import com.braneto.android.storage.BublStorage;
import com.braneto.android.storage.CloudProvider;
import com.braneto.android.storage.InternalProvider;
import com.braneto.android.storage.Media;
import com.braneto.android.util.BublUtil;
import com.braneto.android.util.NetworkFeatureBlocker;
import com.braneto.android.util.Preferences;
import com.crashlytics.android.Crashlytics;

import de.greenrobot.event.EventBus;

public class SettingsActivity extends BublTaskActivity {
    @InjectView(R.id.version)
    TextView versionTextView;
    @InjectView(R.id.update_available)
    View updateAvailableIcon;
    /**
     * Set only by LastCaptureShowAllFilesEvent and never reset, so once it is true every later
     * resume finishes the activity.
     */
    private boolean isLastCaptureShowAllFiles = false;

    /** Create the activity. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isVerticalTransition = true;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_activity);
        ButterKnife.inject(this);

        // Reads versionName for this app's own package; on failure the error goes to Crashlytics
        // and the text view keeps its layout value.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionTextView.setText(pInfo.versionName);
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        // Registering here and unregistering in onDestroy lets events arrive while another screen
        // is on top, such as the show-all-files event that the next onResume acts on.
        EventBus.getDefault().register(this);
    }

    /**
     * Runs on the posting thread; it only sets a flag and touches no views.
     */
    public void onEvent(LastCaptureShowAllFilesEvent event) {
        isLastCaptureShowAllFiles = true;
    }

    /**
     * Delivered on the main thread, whatever thread posts the event, since they change views.
     */
    public void onEventMainThread(UpdateAvailableEvent event) {
        updateAvailableIcon.setVisibility(View.VISIBLE);
    }

    public void onEventMainThread(UpdateUnavailableEvent event) {
        updateAvailableIcon.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // finish does not return from onResume, so the badge code below still runs.
        if (isLastCaptureShowAllFiles) {
            finish();
        }

        CameraDiscoveryService cameraSvc = CameraDiscoveryService.sharedInstance(this);
        CameraDiscoveryService.Camera discoveredCamera = cameraSvc.getDiscoveredCamera();
        // The badge shows only when a camera has been discovered and its update type is not NONE;
        // otherwise it is hidden.
        if (discoveredCamera != null && discoveredCamera.getUpdateType() != CameraDiscoveryService.Camera.UpdateType.NONE) {
            updateAvailableIcon.setVisibility(View.VISIBLE);
        } else {
            updateAvailableIcon.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    @OnClick(R.id.account) public void account() {
        Intent intent;
        // An authorized cloud provider goes straight to the account page; otherwise the login
        // screen is opened first.
        if (CloudProvider.getProvider(SettingsActivity.this).isAuthorized()) {
            intent = new Intent(this, AccountActivity.class);
        } else {
            intent = new Intent(this, LoginActivity.class);
        }
        // Whichever screen was started, a successful result marks the device as logged in and then
        // opens AccountActivity.
        startTaskActivity(intent).onSuccess(task -> {
            Preferences.saveBoolean(this, LoginActivity.DEVICE_LOGGED_IN, true);
            Intent intent1 = new Intent(this, AccountActivity.class);
            startActivity(intent1);
            return null;
        });
    }

    @OnClick(R.id.braneto) public void braneto() {
        Intent i = new Intent(this, CameraDetailActivity.class);
        Bundle extras = new Bundle();
        // Passed to CameraDetailActivity as extras under these literal keys.
        extras.putBoolean("ShouldSkipOpenCaptureAfterConnect", true);
        extras.putBoolean("IsVerticalTransition", false);
        i.putExtras(extras);
        startActivity(i);
    }

    @OnClick(R.id.image_realignment) public void imageRealignment() {
        // A stored calibration media UUID sends the user to the upload screen for that media;
        // without one the calibration instructions open instead.
        if (CloudProvider.getProvider(this).getCalibrationStatusManager().getMediaUUID() != null) {
            // Uses the first provider registered for the internal provider type, cast to
            // InternalProvider.
            InternalProvider internalProvider = (InternalProvider) BublUtil.collectionFirst(BublStorage.sharedInstance(this).providersForType(InternalProvider.ProviderType));
            // The media is loaded asynchronously, and the upload screen opens only when the lookup
            // succeeds, carrying the media in its intent.
            internalProvider.getMedia(CloudProvider.getProvider(this).getCalibrationStatusManager().getMediaUUID()).onSuccess(task -> {
                Media media = task.getResult();
                Intent intent = new Intent(this, CalibrationUploadActivity.class);
                BublProviderUtils.createBundleWithMedia(media, intent);
                startActivity(intent);
                return null;
            });

        } else {
            Intent intent = new Intent(this, CalibrationInstructionsExplanationActivity.class);
            startActivity(intent);
        }
    }

    @OnClick(R.id.about) public void about() {
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }

    @OnClick(R.id.support_center) public void support() {
        NetworkFeatureBlocker.openWebIfInternetIsAvailable(this,
                getString(R.string.support), "/support");
    }

    @OnClick(R.id.tutorial) public void tutorial() {
        Onboarding.showOnboarding(this);
    }

    @OnClick(R.id.software_updates) public void softwareUpdates() {
        Intent intent = new Intent(this, CameraUpdateActivity.class);
        startActivity(intent);
    }
}

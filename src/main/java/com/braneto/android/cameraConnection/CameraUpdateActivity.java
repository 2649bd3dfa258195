/*
 * Checks the discovered camera for a newer firmware and, on request, installs it. onCreate starts
 * the check only when CameraDiscoveryService has a discovered camera, and the check's answer sets
 * the status text. After a successful check the update button is shown, and tapping it downloads
 * the firmware file into the cache directory in the background, sends it to the camera through
 * OscClientManager.bublUpdate, and reports the outcome on the UI thread. updateManager is shared
 * by both steps, because update() reads the firmware that the check stored in it.
 */
package com.braneto.android.cameraConnection;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import bolts.Task;

import com.braneto.android.R;
import com.braneto.android.base.BublBaseActivity;
import com.braneto.android.bublcloud.model.BWSFirmware;
import com.braneto.android.camera.CameraDiscoveryService;
import com.braneto.android.camera.CameraUpdateManager;
import com.braneto.android.model.CameraUpdate;
import com.braneto.android.scarlet.OscClientManager;
import com.github.kevinsawicki.http.HttpRequest;

import java.io.File;
import java.io.IOException;

import io.realm.Realm;

/**
 * The discovered camera's software update: checks for a newer firmware, downloads it and sends it
 * to the camera. A CameraUpdate record of the camera's serial is kept once the camera has the
 * file, so that the "camera updated" screen shows when it comes back up to date.
 */
public class CameraUpdateActivity extends BublBaseActivity {
    private TextView statusTextView;
    private ProgressBar progressBar;
    private Button updateButton;
    private CameraDiscoveryService.Camera camera;
    private CameraUpdateManager updateManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isVerticalTransition = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_update_activity);

        statusTextView = (TextView) findViewById(R.id.camera_update_status);
        progressBar = (ProgressBar) findViewById(R.id.camera_update_progress);
        updateButton = (Button) findViewById(R.id.camera_update_button);
        updateButton.setOnClickListener(view -> update());

        camera = CameraDiscoveryService.sharedInstance(this).getDiscoveredCamera();
        // With no camera, no check runs and updateManager stays null.
        if (camera == null) {
            statusTextView.setText(R.string.camera_update_no_camera);
        } else {
            checkForUpdate();
        }
    }

    private void checkForUpdate() {
        statusTextView.setText(R.string.camera_update_checking);
        progressBar.setVisibility(View.VISIBLE);
        updateManager = new CameraUpdateManager(this, camera);
        // continueWith rather than onSuccess, so that faults reach this handler too; it runs on
        // the UI thread because it changes views.
        updateManager.checkForUpdateAvailable().continueWith(task -> {
            progressBar.setVisibility(View.GONE);
            if (task.isFaulted()) {
                // CameraUpdateManager reports "no update" through this exception, so it is shown
                // as an up-to-date status and not as a failure.
                if (task.getError() instanceof CameraUpdateManager.CameraUpToDateException) {
                    statusTextView.setText(R.string.camera_update_up_to_date);
                } else {
                    statusTextView.setText(getString(R.string.camera_update_check_failed, task.getError().getMessage()));
                }
            } else {
                // getLatestFirmware is non-null here, because a successful check stores the
                // firmware before it returns.
                statusTextView.setText(getString(R.string.camera_update_available, updateManager.getLatestFirmware().getVersion()));
                updateButton.setVisibility(View.VISIBLE);
            }
            return null;
        }, Task.UI_THREAD_EXECUTOR);
    }

    private void update() {
        final BWSFirmware firmware = updateManager.getLatestFirmware();
        // For version "1.2.3" this is firmware-1.2.3.bin in the app's cache directory.
        final File file = new File(getCacheDir(), "firmware-" + firmware.getVersion() + ".bin");
        updateButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        statusTextView.setText(R.string.camera_update_downloading);

        Task.callInBackground(() -> {
            HttpRequest request = HttpRequest.get(firmware.getUrl());
            // HttpRequest.ok() is true only for status 200; any other status faults the task with
            // an IOException carrying the code, and the send step is skipped.
            if (!request.ok()) {
                throw new IOException("HTTP " + request.code());
            }
            request.receive(file);
            return file;
        }).onSuccessTask(task -> {
            // onSuccessTask has no executor here, so this continuation runs on the download's
            // background thread, and the text change has to be posted to the UI thread.
            runOnUiThread(() -> statusTextView.setText(R.string.camera_update_sending));
            return new OscClientManager(camera.getClient()).bublUpdate(file.getPath());
        }).continueWith(task -> {
            // Reached after a fault in either the download or the send; on failure the button is
            // enabled again so that the user can retry.
            progressBar.setVisibility(View.GONE);
            if (task.isFaulted()) {
                statusTextView.setText(getString(R.string.camera_update_failed, task.getError().getMessage()));
                updateButton.setEnabled(true);
            } else {
                // The record is written only after the camera has accepted the file.
                recordUpdate(camera.getSerial());
                statusTextView.setText(R.string.camera_update_sent);
                updateButton.setVisibility(View.GONE);
            }
            // The cached file is removed after success and after failure alike, including a
            // partial download.
            file.delete();
            return null;
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * One record a camera: MainActivity and CameraDetailActivity delete it when they show the
     * "camera updated" screen.
     */
    private static void recordUpdate(String serial) {
        Realm realm = Realm.getDefaultInstance();
        // The serial is looked up first, so a repeated update keeps a single record for each
        // camera.
        if (realm.where(CameraUpdate.class).equalTo("serial", serial).findFirst() == null) {
            realm.beginTransaction();
            CameraUpdate update = realm.createObject(CameraUpdate.class);
            update.setSerial(serial);
            realm.commitTransaction();
        }
        // Closes the instance opened by getDefaultInstance at the top of this method.
        realm.close();
    }
}

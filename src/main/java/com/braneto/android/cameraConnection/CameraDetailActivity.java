/*
 * Screen that connects to a discovered camera by switching among the not-found, scanning and
 * connected fragments. Camera discovery events and network changes are registered in onResume and
 * removed in onPause. Each of them funnels into updateView, which picks the visible fragment from
 * the discovered-camera list and the state of connectionTask. It also starts connect when no
 * attempt exists or the last one failed. connect checks the first camera for updates, then either
 * opens the update screen for a mandatory update or connects and hands the provider to the
 * connected fragment. The debug screen can also return a provider that is connected directly.
 */
package com.braneto.android.cameraConnection;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import bolts.Task;

import butterknife.ButterKnife;

import com.braneto.android.R;
import com.braneto.android.base.BublTaskActivity;
import com.braneto.android.camera.CameraDiscoveryService;
import com.braneto.android.camera.CameraProvider;
import com.braneto.android.camera.CameraUpdateManager;
import com.braneto.android.model.CameraUpdate;
import com.braneto.android.notificationsystem.BublNotificationManager;
import com.braneto.android.storage.BublProviderUtils;
import com.braneto.android.util.BublHelpers;
import com.braneto.android.util.NetworkConnectionMonitor;

import io.realm.Realm;

public class CameraDetailActivity extends BublTaskActivity {
    /**
     * Intent extra keys read in onCreate; IsVerticalTransition defaults to true when absent,
     * ShouldSkipOpenCaptureAfterConnect to false.
     */
    public static final String IsVerticalTransition = "IsVerticalTransition";
    public static final String ShouldSkipOpenCaptureAfterConnect = "ShouldSkipOpenCaptureAfterConnect";
    CameraScanningFragment cameraScanningFragment;
    CameraConnectedFragment cameraConnectedFragment;
    CameraNotFoundFragment cameraNotFoundFragment;
    private boolean isDebugMenuShown;
    /**
     * Request code matched in onActivityResult to recognise a result coming back from the debug
     * screen.
     */
    private int debugActivityRequest = 1000;
    private CameraProvider cameraProvider;
    /**
     * When false, a finished connection goes straight to capture on the connected fragment instead
     * of showing the connected screen.
     */
    private boolean skipOpenCaptureAfterConnect = false;
    /**
     * Current connection attempt, null until connect first runs with a camera present; updateView
     * reads whether it is completed or faulted to choose the screen.
     */
    private Task connectionTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        // A vertical transition is the default even when the intent carries no extras.
        isVerticalTransition = true;
        if (extras != null) {
            skipOpenCaptureAfterConnect = extras.getBoolean(ShouldSkipOpenCaptureAfterConnect);
            isVerticalTransition = extras.getBoolean(IsVerticalTransition, true);
            setCameraProvider((CameraProvider) BublProviderUtils.getProviderFromBundle(this, getIntent().getExtras()));
        }
        // The extras are read before super.onCreate, so isVerticalTransition is already set when
        // the base class runs.
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_camera_detail);
        ButterKnife.inject(this);

        // The layout's fragments, new or restored from saved state.
        cameraNotFoundFragment = (CameraNotFoundFragment) getFragmentManager().findFragmentById(R.id.camera_not_found_fragment);
        cameraConnectedFragment = (CameraConnectedFragment) getFragmentManager().findFragmentById(R.id.camera_connected_fragment);
        cameraScanningFragment = (CameraScanningFragment) getFragmentManager().findFragmentById(R.id.camera_scanning_fragment);
    }

    private BroadcastReceiver networkChangeReceiver;

    @Override
    protected void onResume() {
        super.onResume();
        // Any network change, with or without internet, just refreshes the screen.
        networkChangeReceiver = NetworkConnectionMonitor.registerNetworkChangeReceiver((context, internetAvailable) -> updateView());
        // A fresh listener is built on each resume and removed in onPause, so discovery events
        // reach the activity only while it is resumed.
        cameraDiscoveryServiceListener = new CameraDiscoveryService.CameraDiscoveryServiceListener() {

            @Override
            public void onCameraDiscovered(CameraDiscoveryService.Camera camera) {

                CameraUpdateManager cameraUpdateManager = new CameraUpdateManager(CameraDetailActivity.this, camera);
                // The update check serves here to learn that the camera is up to date: a
                // CameraUpToDateException fault plus a stored CameraUpdate row for this serial
                // means an update has finished, so the updated screen opens and the row is deleted
                // so it will not open again.
                cameraUpdateManager.checkForUpdateAvailable().continueWith(task -> {
                    if (task.isFaulted()) {
                        if (task.getError() instanceof CameraUpdateManager.CameraUpToDateException) {
                            Realm realm = Realm.getDefaultInstance();
                            CameraUpdate cameraUpdate = realm.where(CameraUpdate.class).equalTo("serial", camera.getSerial()).findFirst();
                            if (cameraUpdate != null) {
                                startActivity(new Intent(CameraDetailActivity.this, CameraUpdatedActivity.class));
                                realm.beginTransaction();
                                cameraUpdate.deleteFromRealm();
                                realm.commitTransaction();
                            }
                            // Closed whether or not a row was found, balancing getDefaultInstance
                            // above.
                            realm.close();
                        }
                    }
                    return null;
                });

                updateView();
            }

            @Override
            public void onCameraLost(CameraDiscoveryService.Camera camera) {
                updateView();
            }

            @Override
            public void onCameraConnected(CameraProvider provider) {
                updateView();
            }

            @Override
            public void onCameraDisconnected(CameraProvider provider) {
                updateView();
            }
        };

        CameraDiscoveryService.sharedInstance(this).addListener(cameraDiscoveryServiceListener);

        // Initial refresh so the screen reflects cameras discovered before this resume.
        updateView();

        // Integration builds show the debug menu. All other builds hide it.
        if (BublHelpers.isIntegrationBuild()) {
            toggleDebugButton(false);
        } else {
            toggleDebugButton(true);
        }
    }

    private CameraDiscoveryService.CameraDiscoveryServiceListener cameraDiscoveryServiceListener;

    @Override
    protected void onPause() {
        NetworkConnectionMonitor.unregisterReceiver(networkChangeReceiver);
        CameraDiscoveryService.sharedInstance(this).removeListener(cameraDiscoveryServiceListener);
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the debug screen carries a provider to connect.
        if (requestCode == debugActivityRequest && resultCode == RESULT_OK) {
            setCameraProvider((CameraProvider) BublProviderUtils.getProviderFromBundle(this, data.getExtras()));
            if (getCameraProvider() != null) {
                connectCamera();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being displayed. toggleDebugButton calls
        // invalidateOptionsMenu so this method runs again.
        if (isDebugMenuShown) {
            getMenuInflater().inflate(R.menu.menu_camera_connect, menu);
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_debug) {
            openDebugMenu();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private CameraProvider getCameraProvider() {
        return cameraProvider;
    }

    private void setCameraProvider(CameraProvider cameraProvider) {
        this.cameraProvider = cameraProvider;
    }

    /**
     * isHidden true stores isDebugMenuShown as false; invalidateOptionsMenu then rebuilds the menu
     * from that flag.
     */
    private void toggleDebugButton(boolean isHidden) {
        isDebugMenuShown = !isHidden;
        invalidateOptionsMenu();
    }

    protected void openDebugMenu() {
        Intent intent = new Intent(this, DebugActivity.class);
        if (getCameraProvider() != null) {
            BublProviderUtils.createBundleWithProvider(getCameraProvider(), intent);
        }

        // The task result is the Intent returned by DebugActivity, and a provider in its extras is
        // connected at once; onSuccess skips this when the task faulted or was cancelled.
        startTaskActivity(intent).onSuccess((task) -> {
            setCameraProvider((CameraProvider) BublProviderUtils.getProviderFromBundle(this, ((Intent) task.getResult()).getExtras()));
            if (getCameraProvider() != null) {
                connectCamera();
            }
            return null;
        });
    }

    protected void connectCamera() {
        // Only reports a failure and does not retry; both callers check the provider for null
        // first.
        if (!getCameraProvider().getCameraManager().isConnected()) {
            BublNotificationManager.sharedInstance().postSimpleNotificationWithMessage(getString(R.string.failed_to_connect));
        }
        updateView();
    }

    /**
     * Discovery callbacks and task continuations both call this, so the screen choice is posted to
     * the UI thread. Checks run in order: no cameras shows not found; a running attempt shows
     * scanning; a successful attempt shows the connected screen or starts capture; otherwise
     * scanning is shown and connect starts a new attempt. Example: one camera found and
     * connectionTask null falls through to the last branch and calls connect.
     */
    final void updateView() {
        final CameraDiscoveryService cameraDiscoveryService = CameraDiscoveryService.sharedInstance(getApplicationContext());
        runOnUiThread(() -> {
            if (cameraDiscoveryService.getDiscoveredCameras().size() == 0) {
                showNotConnectedScreen();
            } else if (connectionTask != null && !connectionTask.isCompleted()) {
                showScanningScreen();
            } else if (connectionTask != null && connectionTask.isCompleted() && !connectionTask.isFaulted()) {
                if (skipOpenCaptureAfterConnect) {
                    showConnectedScreen();
                } else {
                    cameraConnectedFragment.capture();
                }
            } else {
                showScanningScreen();
                if (connectionTask == null || connectionTask.isFaulted())
                    connect();
            }
        });
    }

    /**
     * Only the first discovered camera is used. The trailing updateView sees the new attempt still
     * pending and shows scanning; with no cameras it shows the not-found screen and never calls
     * back into connect.
     */
    private void connect() {
        final CameraDiscoveryService cameraDiscoveryService = CameraDiscoveryService.sharedInstance(getApplicationContext());
        if (cameraDiscoveryService.getDiscoveredCameras().size() > 0) {
            CameraDiscoveryService.Camera firstCamera = cameraDiscoveryService.getDiscoveredCameras().get(0);
            CameraUpdateManager cameraUpdateManager = new CameraUpdateManager(CameraDetailActivity.this, firstCamera);
            // Stored before the chain finishes so updateView treats it as running and does not
            // start a second attempt.
            connectionTask = cameraUpdateManager.checkForUpdateAvailable().continueWithTask((task) -> {
                Task<CameraProvider> connectionTask = null;
                // A successful update check means an update exists; a mandatory one blocks connecting
                if (!task.isFaulted() && (firstCamera.getUpdateType() == CameraDiscoveryService.Camera.UpdateType.MANDATORY)) {
                    startActivity(new Intent(CameraDetailActivity.this, CameraUpdateActivity.class));
                    // The inner task stays null here, so no connection is made.
                    finish();
                } else {
                    connectionTask = cameraDiscoveryService.connect(firstCamera);
                }
                return connectionTask;
            }).continueWithTask((task) -> {
                setCameraProvider(task.getResult());
                // A failed connection gives no provider; the later updateView tries again.
                if (cameraProvider != null) cameraConnectedFragment.connected(cameraProvider);
                // The chain held in connectionTask completes only after this continuation returns,
                // so the refresh waits 250 ms to let updateView see it completed.
                Task.delay(250L).continueWith(task1 -> {
                    updateView();
                    return null;
                });
                return task;
            });
        }
        updateView();
    }

    /**
     * Each show method makes one fragment visible and the other two invisible; the null checks
     * cover fragments that findFragmentById did not find.
     */
    void showNotConnectedScreen() {
        if (cameraNotFoundFragment != null)
            cameraNotFoundFragment.getView().setVisibility(View.VISIBLE);
        if (cameraScanningFragment != null)
            cameraScanningFragment.getView().setVisibility(View.INVISIBLE);
        if (cameraConnectedFragment != null)
            cameraConnectedFragment.getView().setVisibility(View.INVISIBLE);
    }

    void showScanningScreen() {
        if (cameraNotFoundFragment != null)
            cameraNotFoundFragment.getView().setVisibility(View.INVISIBLE);
        if (cameraScanningFragment != null)
            cameraScanningFragment.getView().setVisibility(View.VISIBLE);
        if (cameraConnectedFragment != null)
            cameraConnectedFragment.getView().setVisibility(View.INVISIBLE);
    }

    void showConnectedScreen() {
        if (cameraNotFoundFragment != null)
            cameraNotFoundFragment.getView().setVisibility(View.INVISIBLE);
        if (cameraScanningFragment != null)
            cameraScanningFragment.getView().setVisibility(View.INVISIBLE);
        if (cameraConnectedFragment != null)
            cameraConnectedFragment.getView().setVisibility(View.VISIBLE);
    }
}

/*
 * Drives the app's screens from the launcher against a StandInCamera and a CloudServer, both
 * started before each test and stopped after it. Every test changes the phone's Wi-Fi through
 * TestCamera.wifi and taps views through TestCamera.tap. It builds each activity that a screen
 * starts with TestCamera.follow. It then waits with TestCamera.until, which pumps the main looper
 * until a condition holds or 30 s pass. Assertions read both sides: views, toasts and dialogs in
 * the app, and counters and stored values on the camera.
 */
package com.braneto.android.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.braneto.android.R;
import com.braneto.android.cameraConnection.CameraDetailActivity;
import com.braneto.android.cameraConnection.CameraUpdateActivity;
import com.braneto.android.cameraConnection.CameraUpdatedActivity;
import com.braneto.android.cameraConnection.ChangePasswordActivity;
import com.braneto.android.main.MainActivity;
import com.braneto.android.managemedia.ManageMediaFragment;
import com.braneto.android.record.RecordActivity;
import com.braneto.android.ui.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import camera.StandInCamera;
import cloud.CloudServer;

/** The camera jobs C1-C5, C7, C10, S3 and S4, from the launcher against the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest {
    /**
     * The Robolectric application, which the TestCamera helpers also use for preferences, services
     * and system shadows.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private CloudServer cloud;
    private StandInCamera camera;

    @Before
    public void setUp() throws Exception {
        // cloud() also clears static singletons from the previous test and publishes firmware
        // 1.0.0 as the newest. camera() saves the camera's address in preferences and adds the
        // decoders and the gyroscope.
        cloud = TestCamera.cloud(app);
        camera = TestCamera.camera(app);
    }

    @After
    public void tearDown() {
        // Stops both servers so the next test starts from new ones.
        TestCamera.close(camera, cloud);
    }

    private static int icon(MainActivity main) {
        // Compares the resource id the icon's drawable was created from, read through its
        // Robolectric shadow, rather than comparing bitmaps.
        return shadowOf(((ImageView) main.findViewById(R.id.connected_icon)).getDrawable()).getCreatedFromResId();
    }

    private static boolean shown(Activity activity, int fragment) {
        // Takes the id of a fragment container and checks only its visibility.
        return activity.findViewById(fragment).getVisibility() == View.VISIBLE;
    }

    /** C1, S4: joining the camera's Wi-Fi finds it (icon, notice, update badge); leaving loses it. */
    @Test
    public void discoveryAndLoss() throws Exception {
        // Version 1.1.0 is newer than the 1.0.0 that cloud() published, and it is not mandatory,
        // so finding the camera should show the update badge.
        cloud.publishFirmware("1.1.0", new byte[] {1, 1, 0}, false);
        MainActivity main = TestCamera.launch();
        View badge = main.getActionBar().getCustomView().findViewById(R.id.update_available);
        // No Wi-Fi has been joined yet, so the app starts disconnected.
        assertEquals(R.drawable.camera_disconnected, icon(main));

        TestCamera.wifi(app, camera);
        // until returns false after its 30 s limit; assertTrue turns that timeout into a failure
        // instead of letting the test go on.
        assertTrue(TestCamera.until(() -> badge.getVisibility() == View.VISIBLE));
        assertEquals(R.drawable.camera_connected, icon(main));
        // The discovery singleton must hold the camera that was joined, matched by serial.
        assertEquals(camera.getSerial(), CameraDiscoveryService.sharedInstance(app).getDiscoveredCamera().getSerial());
        assertEquals("Camera connected", ShadowToast.getTextOfLatestToast());

        // Passing null leaves the network, which should hide the badge and show the loss toast.
        TestCamera.wifi(app, null);
        assertTrue(TestCamera.until(() -> badge.getVisibility() == View.GONE));
        assertEquals(R.drawable.camera_disconnected, icon(main));
        assertEquals("Camera connection lost", ShadowToast.getTextOfLatestToast());
    }

    /**
     * C3, S3: the camera button without a camera, then (the screen turned, so made again from its
     * saved state) scanning while it answers, then recording.
     */
    @Test
    public void cameraScreenFollowsTheCamera() throws Exception {
        MainActivity main = TestCamera.launch();
        TestCamera.tap(main.findViewById(R.id.camera_button));
        // recreate() destroys the activity and rebuilds it from its saved instance state, as a
        // screen rotation would, so the test checks that state survives.
        CameraDetailActivity detail = Robolectric.buildActivity(CameraDetailActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().recreate().get();
        // Wi-Fi has not been joined yet, so the rebuilt screen shows the not-found fragment.
        assertTrue(shown(detail, R.id.camera_not_found_fragment));

        // Between hold and release the screen is expected to stay on its scanning fragment. After
        // release it moves on to RecordActivity.
        camera.hold();
        TestCamera.wifi(app, camera);
        assertTrue(TestCamera.until(() -> shown(detail, R.id.camera_scanning_fragment)));
        camera.release();
        Activity record = TestCamera.follow(detail);
        assertTrue(record instanceof RecordActivity);
        // The camera screen finishes itself when it opens the record screen.
        assertTrue(detail.isFinishing());
    }

    /** C2: a camera whose serial is not the joined access point's is refused; the screen scans and tries again. */
    @Test
    public void anotherCameraIsRefused() throws Exception {
        // A second camera with a serial other than the one the joined Wi-Fi reports.
        StandInCamera other = new StandInCamera("ffeeddccbbaa");
        other.start();
        // Overwrites the address TestCamera.camera saved in setUp, so the app talks to the other
        // camera while the Wi-Fi info names the first one's BSSID.
        com.braneto.android.util.Preferences.saveString(app, "camera-address", other.getAddress());
        TestCamera.wifi(app, camera);
        MainActivity main = TestCamera.launch();
        TestCamera.tap(main.findViewById(R.id.camera_button));
        CameraDetailActivity detail = TestCamera.follow(main);
        // Each try asks the camera for its serial; the screen keeps trying after a refusal.
        assertTrue(TestCamera.until(() -> other.getInfoRequests() > 6));
        assertTrue(ShadowToast.showedToast("Camera connection failed"));
        assertTrue(shown(detail, R.id.camera_scanning_fragment));
        // tearDown stops only the shared camera, so this one is stopped here.
        other.stop();
    }

    /** C2, C3: from settings, the camera screen connects and shows the camera's name, firmware and battery. */
    private CameraDetailActivity connectedScreen() throws Exception {
        // Values the connected screen is later expected to display.
        camera.setFirmwareVersion("1.0.0");
        camera.setBattery(64);
        TestCamera.wifi(app, camera);
        MainActivity main = TestCamera.launch();
        TestCamera.tap(main.getActionBar().getCustomView().findViewById(R.id.settings_button));
        SettingsActivity settings = TestCamera.follow(main);
        TestCamera.tap(settings.findViewById(R.id.braneto));
        CameraDetailActivity detail = TestCamera.follow(settings);
        TextView battery = detail.findViewById(R.id.battery_text);
        // Waits for the battery text as well as the connected fragment, so callers can read every
        // value without waiting again.
        assertTrue(TestCamera.until(() -> shown(detail, R.id.camera_connected_fragment) && battery.getText().length() > 0));
        return detail;
    }

    @Test
    public void connectedCameraScreen() throws Exception {
        CameraDetailActivity detail = connectedScreen();
        // The name label keeps the quote characters around the network name.
        assertEquals("\"Braneto_360\"", ((TextView) detail.findViewById(R.id.branetoNameLabel)).getText().toString());
        // The firmware version can fill in after the connected fragment shows, so it is polled
        // rather than read once.
        assertTrue(TestCamera.until(() -> "1.0.0".equals(((TextView) detail.findViewById(R.id.branetoVersionValueLabel)).getText().toString())));
        assertEquals("64%", ((TextView) detail.findViewById(R.id.battery_text)).getText().toString());
        // Connecting set the camera's clock.
        assertNotEquals("", camera.getSessionId());
    }

    /** C4: a short password, then two that differ, are refused on screen; a good one reaches the camera. */
    @Test
    public void changeWifiPassword() throws Exception {
        CameraDetailActivity detail = connectedScreen();
        TestCamera.tap(detail.findViewById(R.id.edit_password_button));
        ChangePasswordActivity change = TestCamera.follow(detail);
        EditText first = change.findViewById(R.id.password_1);
        EditText second = change.findViewById(R.id.password_2);
        TextView error = change.findViewById(R.id.error);

        // The second field is still empty, so both rules fail here. The asserted message shows
        // that the length rule (5 characters, under 8) is reported first.
        first.setText("short");
        TestCamera.tap(change.findViewById(R.id.change_password));
        assertEquals("Password must be at least 8 characters", error.getText().toString());
        first.setText("sunny-meadow");
        // Eight characters or more, but one letter off from the first field, so only the match
        // rule fails.
        second.setText("sunny-meadows");
        TestCamera.tap(change.findViewById(R.id.change_password));
        assertEquals("The passwords do not match", error.getText().toString());
        second.setText("sunny-meadow");
        TestCamera.tap(change.findViewById(R.id.change_password));
        // The screen finishes only after the change, and only then is the camera's stored password
        // checked.
        assertTrue(TestCamera.until(change::isFinishing));
        assertEquals("sunny-meadow", camera.getWifiPassword());
    }

    /** C5: the camera exports its logs and the screen says where. */
    @Test
    public void exportLogs() throws Exception {
        CameraDetailActivity detail = connectedScreen();
        TestCamera.tap(detail.findViewById(R.id.export_logs_button));
        // Waits for exactly one export on the camera and for a showing dialog. getLatestDialog is
        // null-checked before its text is read.
        assertTrue(TestCamera.until(() -> camera.getLogExports() == 1 && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && hudText().startsWith("Logs saved")));
        assertEquals("Logs saved on the camera's SD card in /logs/", hudText());
    }

    private static String hudText() {
        // Reads the dialog's whole decor view, so the text of every child view is joined together
        // in layout order.
        View content = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        return String.valueOf(TestCamera.texts(content));
    }

    /**
     * C7, S3, S4: a mandatory update sends the camera button to the update screen, which sends the
     * cloud's firmware to the camera; once the camera runs it, the "camera updated" screen shows.
     */
    @Test
    public void softwareUpdate() throws Exception {
        // Arbitrary bytes, compared after upload to prove the cloud's file reached the camera
        // unchanged.
        byte[] firmware = {7, 7, 7, 7};
        // Mandatory, which is what sends the camera button to the update screen rather than the
        // record screen.
        cloud.publishFirmware("2.0.0", firmware, true);
        MainActivity main = TestCamera.launch();
        TestCamera.wifi(app, camera);
        View badge = main.getActionBar().getCustomView().findViewById(R.id.update_available);
        assertTrue(TestCamera.until(() -> badge.getVisibility() == View.VISIBLE));

        TestCamera.tap(main.findViewById(R.id.camera_button));
        CameraUpdateActivity update = TestCamera.follow(main);
        TextView status = update.findViewById(R.id.camera_update_status);
        assertTrue(TestCamera.until(() -> status.getText().toString().equals("Software 2.0.0 is available for your camera.")));
        TestCamera.tap(update.findViewById(R.id.camera_update_button));
        assertTrue(TestCamera.until(() -> status.getText().toString().startsWith("The camera is installing")));
        // Compares contents through Arrays.toString, so a mismatch prints both byte lists.
        assertEquals(java.util.Arrays.toString(firmware), java.util.Arrays.toString(camera.getUploadedFirmware()));

        // The camera now reports 2.0.0. Leaving and rejoining Wi-Fi makes the app discover it
        // again with that version.
        camera.installUploadedFirmware("2.0.0");
        TestCamera.wifi(app, null);
        // The result is not asserted; this only gives the loss up to 30 s to register before
        // rejoining.
        TestCamera.until(() -> badge.getVisibility() == View.GONE);
        TestCamera.wifi(app, camera);
        // After rediscovery the main screen itself starts the "camera updated" screen, without a
        // tap.
        assertTrue(TestCamera.follow(main) instanceof CameraUpdatedActivity);
        // The camera now runs the newest firmware, so no badge is expected.
        assertEquals(View.GONE, badge.getVisibility());
    }

    /**
     * C10: the files screen's camera tab lists the camera's media with their thumbnails; one is
     * saved to the device, another deleted from the camera.
     */
    @Test
    public void cameraTabOfFiles() throws Exception {
        // Two captures made before the app starts, so the camera tab should list exactly two
        // media.
        camera.pressShutter();
        camera.pressShutter();
        // Services are set up before launch so the download below can reach TransferService and
        // ProcessingService.
        TestCamera.services(app);
        TestCamera.wifi(app, camera);
        MainActivity main = TestCamera.launch();
        TestCamera.tap(main.findViewById(R.id.files_button));
        ManageMediaFragment files = (ManageMediaFragment) main.getFragmentManager().findFragmentById(R.id.files_fragment);
        // Tab index 2 is the camera tab this test exercises.
        files.getTabBar().getTabAt(2).select();
        GridView grid = files.getGridView();
        assertTrue(TestCamera.until(() -> files.getMedias().size() == 2 && thumbnail(grid, 0) && thumbnail(grid, 1)));

        View filesBar = main.getActionBar().getCustomView();
        // Enters selection mode, selects the first item and confirms the download in the dialog.
        TestCamera.tap(filesBar.findViewById(R.id.select_button));
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        TestCamera.tap(main.findViewById(R.id.download));
        TestCamera.tap(ShadowDialog.getLatestDialog().findViewById(R.id.action_button));
        // The first grid item's done icon marks that its file was saved to the device.
        assertTrue(TestCamera.until(() -> ((ManageMediaFragment.GridItem) grid.getChildAt(0)).getDoneIcon().getVisibility() == View.VISIBLE));

        TestCamera.tap(filesBar.findViewById(R.id.select_button));
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        TestCamera.tap(main.findViewById(R.id.delete));
        TestCamera.tap(ShadowDialog.getLatestDialog().findViewById(R.id.action_button));
        // Deletion must show both on the camera and in the fragment's list, each down to one.
        assertTrue(TestCamera.until(() -> camera.getMediaNames().size() == 1 && files.getMedias().size() == 1));
    }

    private static boolean thumbnail(GridView grid, int position) {
        View item = grid.getChildAt(position);
        // False when the child is not yet laid out (null fails instanceof) or when its thumbnail
        // has not loaded into a BitmapDrawable.
        return item instanceof ManageMediaFragment.GridItem
                && ((ManageMediaFragment.GridItem) item).getImageView().getDrawable() instanceof BitmapDrawable;
    }
}

/*
 * Opens the record screen from the home camera button and drives it against a StandInCamera, with
 * a CloudServer and the app's services set up before each test. record() launches the app, joins
 * the camera's Wi-Fi, waits for discovery, taps the camera button and waits for the 50% battery
 * text. One test then picks modes from the settings list and captures; the other opens the last
 * capture, saves it and returns. Both check the camera's stored options and media as well as the
 * screen text.
 */
package com.braneto.android.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.braneto.android.R;
import com.braneto.android.main.MainActivity;
import com.braneto.android.record.LastCaptureActivity;
import com.braneto.android.record.RecordActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import camera.StandInCamera;
import cloud.CloudServer;

/** The record screen (C8) and the last capture (C9), from the home camera button (S3). */
@RunWith(RobolectricTestRunner.class)
public class RecordJobTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CloudServer cloud;
    private StandInCamera camera;
    /**
     * Set by record(), so every test reaches the main screen the same way.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        cloud = TestCamera.cloud(app);
        camera = TestCamera.camera(app);
        // Services are set up here so the save in lastCapture can reach them.
        TestCamera.services(app);
    }

    @After
    public void tearDown() {
        TestCamera.close(camera, cloud);
    }

    /** S3: the home camera button opens the record screen of the camera found, with its battery. */
    private RecordActivity record() throws Exception {
        camera.setBattery(50);
        main = TestCamera.launch();
        TestCamera.wifi(app, camera);
        // Waits until the camera is discovered, so the tap below acts on a found camera.
        assertTrue(TestCamera.until(() -> CameraDiscoveryService.sharedInstance(app).getDiscoveredCamera() != null));
        TestCamera.tap(main.findViewById(R.id.camera_button));
        RecordActivity record = TestCamera.follow(main);
        // The battery set to 50 above must appear as "50%" before the screen counts as ready.
        assertTrue(TestCamera.until(() -> text(record, R.id.battery_text).equals("50%")));
        return record;
    }

    private static String text(RecordActivity record, int id) {
        return ((TextView) record.findViewById(id)).getText().toString();
    }

    private static void pick(RecordActivity record, int row) throws Exception {
        TestCamera.tap(record.findViewById(R.id.record_info_panel_button));
        ListView settings = record.findViewById(R.id.camera_record_settings_listview);
        // Waits until the list has more than row children, so getChildAt(row) is not null when
        // clicked.
        assertTrue(TestCamera.until(() -> settings.getChildCount() > row));
        settings.performItemClick(settings.getChildAt(row), row, row);
    }

    /**
     * C8: an HDR photo with its progress and thumbnail, the timelapse settings, then video mode in
     * SD, a recording stopped by a second tap, then close.
     */
    @Test
    public void recordHdrPhotoAndVideo() throws Exception {
        RecordActivity record = record();
        View progress = record.findViewById(R.id.progress_layout);
        // The first background is kept so a new thumbnail can be detected by reference inequality.
        Drawable logo = record.findViewById(R.id.record_last_thumbnail_image_button).getBackground();

        // Row 1 of the photo settings selects HDR, which must also reach the camera's captureMode
        // option.
        pick(record, 1);
        assertTrue(TestCamera.until(() -> text(record, R.id.top_text_view).equals("HDR")));
        assertEquals("_bublHdr", camera.getOptions().get("captureMode").getAsString());
        // Holding the camera keeps the capture in its preparing stage long enough to pause and
        // resume the screen.
        camera.hold();
        TestCamera.tap(record.findViewById(R.id.record_capture_image_button));
        assertTrue(TestCamera.until(() -> text(record, R.id.progress_text_view).startsWith("Preparing")));
        assertEquals(View.VISIBLE, progress.getVisibility());
        // the screen, paused and resumed while the camera prepares, keeps the progress shown
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(record);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(record);
        // Waits up to 3000 ms for any animation to start on the progress layout; none may appear,
        // so the progress stays shown.
        long later = System.currentTimeMillis() + 3000;
        TestCamera.until(() -> progress.getAnimation() != null || System.currentTimeMillis() > later);
        assertNull(progress.getAnimation());
        camera.release();
        assertTrue(TestCamera.until(() -> record.findViewById(R.id.record_last_thumbnail_image_button).getBackground() != logo));
        // Releasing the camera completes the HDR photo, leaving exactly one media.
        assertEquals(1, camera.getMediaNames().size());

        // Row 2 selects timelapse; its settings list must show the 5 s interval in its third row.
        pick(record, 2);
        ListView settings = record.findViewById(R.id.camera_record_settings_listview);
        assertTrue(TestCamera.until(() -> text(record, R.id.top_text_view).equals("Timelapse - Unlimited Photos")
                && TestCamera.texts(settings.getChildAt(2)).contains("Interval - 5s")));
        assertEquals("_bublTimelapse", camera.getOptions().get("captureMode").getAsString());
        // Switches to video, which starts in HD.
        TestCamera.tap(record.findViewById(R.id.record_change_mode_button));
        assertTrue(TestCamera.until(() -> text(record, R.id.top_text_view).equals("HD resolution")));
        pick(record, 1);
        assertTrue(TestCamera.until(() -> text(record, R.id.top_text_view).equals("SD resolution")));
        // SD is expected to set a video height of 1440 on the camera.
        assertEquals(1440, camera.getOptions().getAsJsonObject("_bublVideoFileFormat").get("height").getAsInt());
        TestCamera.tap(record.findViewById(R.id.record_capture_image_button));
        assertTrue(TestCamera.until(() -> text(record, R.id.progress_text_view).startsWith("Recording")));
        // The second tap on the capture button stops the recording started by the first.
        TestCamera.tap(record.findViewById(R.id.record_capture_image_button));
        assertTrue(TestCamera.until(() -> camera.getMediaNames().size() == 2));
        // The second media name must be the recorded video.
        assertTrue(camera.getMediaNames().get(1).endsWith(".mp4"));

        TestCamera.tap(record.findViewById(R.id.record_close_button));
        assertTrue(record.isFinishing());
    }

    /** C9: the last capture's thumbnail opens it; it is saved to the device; "all files" closes both screens. */
    @Test
    public void lastCapture() throws Exception {
        // One photo is taken before the screen opens, so a last-capture thumbnail exists.
        camera.pressShutter();
        RecordActivity record = record();
        View thumbnail = record.findViewById(R.id.record_last_thumbnail_image_button);
        assertTrue(TestCamera.until(() -> thumbnail.getBackground() instanceof android.graphics.drawable.BitmapDrawable));

        TestCamera.tap(thumbnail);
        LastCaptureActivity last = TestCamera.follow(record);
        View download = last.findViewById(R.id.last_capture_download);
        TestCamera.tap(download.findViewById(R.id.button));
        // Kept in a variable so a failure reports the latest toast text as its message.
        boolean saved = TestCamera.until(() -> download.findViewById(R.id.done_icon).getVisibility() == View.VISIBLE);
        assertTrue(ShadowToast.getTextOfLatestToast(), saved);
        // The "all files" button finishes the last-capture screen.
        TestCamera.tap(last.findViewById(R.id.last_capture_all_files).findViewById(R.id.button));
        assertTrue(TestCamera.until(last::isFinishing));
        // Robolectric does not pass results between activities, so the finished screen's result is
        // handed to record here; record must then finish too.
        TestCamera.result(record, last);
        assertTrue(TestCamera.until(record::isFinishing));
    }
}

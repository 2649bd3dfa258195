package com.braneto.android.calibration.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import bolts.Task;

import butterknife.internal.DebouncingOnClickListener;

import com.braneto.android.AppStart;
import com.braneto.android.R;
import com.braneto.android.TestCloud;
import com.braneto.android.calibration.model.CameraCalibration;
import com.braneto.android.calibration.parser.BublExifReader;
import com.braneto.android.camera.CameraDiscoveryService;
import com.braneto.android.login.LoginActivity;
import com.braneto.android.networkservice.CalibrationService;
import com.braneto.android.renderer.BublRendererSharedState;
import com.braneto.android.storage.BublProviderUtils;
import com.braneto.android.storage.BublStorage;
import com.braneto.android.storage.CloudProvider;
import com.braneto.android.storage.InternalProvider;
import com.braneto.android.storage.Media;
import com.braneto.android.thumbnails.MediaThumbnailKt;
import com.braneto.android.ui.SettingsActivity;
import com.braneto.android.util.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import camera.StandInCamera;
import cloud.CloudServer;

/**
 * Image realignment from the settings screen, on photos of the device, against the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CalibrationFlowTest {
    static final String SERIAL = "0a1b2c3d4e5f";
    static final String NOTE_UUID = "3c2f7a10-5d4e-4b8a-9f61-0e7d2c8b1a94";

    private Application app;
    private CloudServer cloud;
    private Media photo;
    private ServiceController<CalibrationService> service;
    private Activity steps;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // a new process: the singletons that earlier tests left in this JVM go
        ReflectionHelpers.setStaticField(BublStorage.class, "sharedInstance", null);
        ReflectionHelpers.setStaticField(BublRendererSharedState.class, "sharedInstance", null);
        ReflectionHelpers.setStaticField(CameraDiscoveryService.class, "sharedInstance", null);
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
        service = Robolectric.buildService(CalibrationService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CalibrationService.class), service.get().onBind(null));
        cloud = TestCloud.start(app);
        cloud.addAccount("ana@example.com", "secret12");
        // on the device: a photo saved from the camera, an equirect photo and a video
        photo = onDevice(multiplex(Color.WHITE, 4, true), Media.TypePhoto, false);
        onDevice(TestCloud.jpeg(Color.WHITE), Media.TypePhoto, true);
        onDevice(new byte[16], Media.TypeVideo, false);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /** K1: explanation, steps, the device's non-equirect photos, preview (its photo decoded from the file in the start command's native graphics), sign-in, then upload. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void chooseAPhotoAndSignIn() throws Exception {
        CalibrationThumbnailsActivity thumbnails = toThumbnails();
        cancelled(steps);
        cancelled(thumbnails);
        GridView grid = thumbnails.findViewById(R.id.gridView);
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        assertEquals(View.VISIBLE, thumbnails.findViewById(R.id.buttonsLayout).getVisibility());

        tap(thumbnails, R.id.previewButton);
        CalibrationPreviewActivity preview = follow(thumbnails);
        // the preview read the photo's own calibration from its maker note
        assertEquals(UUID.fromString(NOTE_UUID), BublExifReader.metadataForMedia(photo).getCalibration().uuid);

        tap(preview, R.id.cancelButton);
        assertTrue(preview.isFinishing());
        tap(preview, R.id.proceedButton);
        Intent signIn = shadowOf(preview).getNextStartedActivity();
        LoginActivity login = open(LoginActivity.class, signIn);
        View form = login.getFragmentManager().findFragmentById(R.id.login_fragment).getView();
        ((EditText) form.findViewById(R.id.email)).setText("ana@example.com");
        ((EditText) form.findViewById(R.id.password)).setText("secret12");
        tap(form.findViewById(R.id.action_button));
        await(login::isFinishing);
        shadowOf(preview).receiveResult(signIn, shadowOf(login).getResultCode(), null);
        settle();

        Intent upload = shadowOf(preview).getNextStartedActivity();
        assertEquals(CalibrationUploadActivity.class.getName(), upload.getComponent().getClassName());
        assertEquals(photo.getUUID(), BublProviderUtils.getMediaFromBundle(upload.getExtras()).getUUID());
    }

    /** K1: a cell that the grid reuses for another photo while its first photo's thumbnail loads shows the other photo's. */
    @Test
    public void aReusedCellShowsItsOwnPhoto() throws Exception {
        onDevice(multiplex(Color.LIGHT_GRAY, 0, true), Media.TypePhoto, false);
        GridView grid = toThumbnails().findViewById(R.id.gridView);
        ImageView second = grid.getAdapter().getView(1, null, grid).findViewById(R.id.thumbnail);
        await(() -> second.getDrawable() != null);
        // the first photo's thumbnail has left the memory cache, so it loads again
        UUID first = ((Media) grid.getAdapter().getItem(0)).getUUID();
        MediaThumbnailKt.getThumbnailCache().remove(first);
        View cell = grid.getAdapter().getView(0, null, grid);
        grid.getAdapter().getView(1, cell, grid);
        await(() -> MediaThumbnailKt.getThumbnailCache().get(first) != null);
        settle();
        // the grid's own cells render the second photo too, so its bitmap is not always the same object
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) cell.findViewById(R.id.thumbnail)).getDrawable();
        assertNotSame(MediaThumbnailKt.getThumbnailCache().get(first), shown.getBitmap());
    }

    /**
     * K2: the upload and the processing in CalibrationService; the screen, left and opened again
     * from the settings while it runs, shows the success (and no dialog on itself).
     */
    @Test
    public void uploadAndProcessReopenedWhileItRuns() throws Exception {
        signIn();
        // the server holds the processing until the screen is open again
        CountDownLatch hold = new CountDownLatch(1);
        ReflectionHelpers.<ExecutorService>getField(cloud, "processing").execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        CalibrationUploadActivity left = upload(toThumbnails(), photo);
        await(() -> text(left, R.id.statusTextView).equals(app.getString(R.string.calibration_upload_status_aligning)));
        left.onBackPressed();
        SettingsActivity settings = follow(left);
        tap(settings, R.id.image_realignment);
        await(() -> shadowOf(settings).peekNextStartedActivity() != null);
        CalibrationUploadActivity upload = follow(settings);
        deliverStarts();
        hold.countDown();
        await(() -> upload.findViewById(R.id.previewNewButton).getVisibility() == View.VISIBLE);

        assertEquals(app.getString(R.string.calibration_upload_success), text(upload, R.id.topTextView));
        assertEquals(app.getString(R.string.calibration_upload_status_aligning), text(left, R.id.statusTextView));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(photo.getUUID(), CloudProvider.getProvider(app).getCalibrationStatusManager().getMediaUUID());

        tap(upload, R.id.previewNewButton);
        CalibrationCompareActivity compare = follow(upload);
        tap(compare, R.id.cancelButton);
        assertEquals(SettingsActivity.class.getName(), shadowOf(compare).getNextStartedActivity().getComponent().getClassName());
        assertNull(CloudProvider.getProvider(app).getCalibrationStatusManager().getMediaUUID());
    }

    /**
     * K2: a failure by kind (a dark photo: lighting), with the app in the background: the
     * notification opens the screen again, which shows the failure that was kept.
     */
    @Test
    public void failureNotifiedInTheBackground() throws Exception {
        Media dark = onDevice(multiplex(Color.DARK_GRAY, 0, true), Media.TypePhoto, false);
        signIn();
        CalibrationUploadActivity upload = upload(toThumbnails(), dark);
        String lighting = app.getString(R.string.calibration_upload_process_error_lighting).replace("#", "");
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
        await(() -> text(upload, R.id.bottomTextView).equals(lighting));
        assertEquals(View.VISIBLE, upload.findViewById(R.id.restartButton).getVisibility());

        Notification done = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        Intent again = shadowOf(done.contentIntent).getSavedIntent();
        CalibrationUploadActivity reopened = open(CalibrationUploadActivity.class, again);
        assertEquals(lighting, text(reopened, R.id.bottomTextView));
        assertEquals(app.getString(R.string.calibration_upload_fail), text(reopened, R.id.topTextView));
        cancelled(reopened);
        assertFalse(CloudProvider.getProvider(app).getCalibrationStatusManager().getDidFail());
    }

    /**
     * K3: the new calibration beside the old, accepted: the camera that took the photo gets it, and
     * the cloud keeps it for that camera; then done.
     */
    @Test
    public void acceptTheNewCalibration() throws Exception {
        StandInCamera camera = new StandInCamera(SERIAL);
        camera.start();
        try {
            Preferences.saveString(app, "camera-address", camera.getAddress());
            AppStart.joinWifi(app, "Braneto_360", camera.getBssid());
            signIn();
            CalibrationUploadActivity upload = upload(toThumbnails(), photo);
            await(() -> upload.findViewById(R.id.previewNewButton).getVisibility() == View.VISIBLE);
            tap(upload, R.id.previewNewButton);
            CalibrationCompareActivity compare = follow(upload);
            assertEquals(app.getString(R.string.calibration_compare_explanation), text(compare, R.id.bottomTextView));

            tap(compare, R.id.acceptButton);
            CalibrationDoneActivity done = follow(compare);
            await(() -> !camera.getOptions().get("_bublCalibration").getAsString().isEmpty());
            CameraCalibration onCamera = CameraCalibration.deserializeFromJsonString(camera.getOptions().get("_bublCalibration").getAsString());
            assertNotEquals(UUID.fromString(NOTE_UUID), onCamera.uuid);
            // the lens discs were drawn 4 px right of the quadrants' centres
            assertEquals((64 + 4) / 128.0, onCamera.cameras.topRight.centre.x, 0.01);
            assertEquals(onCamera.uuid.toString(), cloud.storedCalibration(SERIAL).get("uuid"));
            tap(done, R.id.doneButton);
            assertEquals(SettingsActivity.class.getName(), shadowOf(done).getNextStartedActivity().getComponent().getClassName());
        } finally {
            camera.stop();
        }
    }

    // The way there

    private void signIn() throws Exception {
        Task<?> login = CloudProvider.getProvider(app).login("ana@example.com", "secret12");
        await(login::isCompleted);
    }

    /** Chooses a photo, then Next: the upload screen, whose start of the service the system delivers. */
    private CalibrationUploadActivity upload(CalibrationThumbnailsActivity thumbnails, Media chosen) throws Exception {
        GridView grid = thumbnails.findViewById(R.id.gridView);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((Media) grid.getAdapter().getItem(i)).getUUID().equals(chosen.getUUID())) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, 0);
            }
        }
        tap(thumbnails, R.id.nextButton);
        CalibrationUploadActivity upload = follow(thumbnails);
        deliverStarts();
        return upload;
    }

    /** From the settings screen through the explanation and the steps to the device's photos. */
    private CalibrationThumbnailsActivity toThumbnails() throws Exception {
        SettingsActivity settings = open(SettingsActivity.class, new Intent());
        tap(settings, R.id.image_realignment);
        Activity explanation = follow(settings);
        assertTrue(text(explanation, R.id.topTextView).startsWith("What is image realignment?"));
        tap(explanation, R.id.nextButton);
        steps = follow(explanation);
        assertTrue(text(steps, R.id.stepsTextView).startsWith("1. Place the camera"));
        tap(steps, R.id.goToMediaButton);
        return follow(steps);
    }

    // The photos

    /**
     * A multiplex photo as the camera saves it: four lens discs in a 2x2 frame (each shifted right by
     * shift pixels), and the camera's maker note in an APP1 segment: "BUBL1", three zero bytes, the
     * text's size (little-endian), then key=value pairs: its calibration (base64 JSON) and, when
     * named, the camera's serial.
     */
    static byte[] multiplex(Color color, int shift, boolean namesCamera) throws Exception {
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        for (int i = 0; i < 4; i++) {
            g.fillOval(i % 2 * 128 + 8 + shift, i / 2 * 128 + 8, 112, 112);
        }
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);

        String calibration = new String(Files.readAllBytes(Paths.get("src/main/res/raw/defaultjson.txt")), StandardCharsets.UTF_8)
                .replaceFirst("\"uuid\": \"[^\"]*\"", "\"uuid\": \"" + NOTE_UUID + "\"");
        String note = "calibration=" + Base64.getEncoder().encodeToString(calibration.getBytes(StandardCharsets.UTF_8))
                + " accel_tilt=0" + (namesCamera ? " serial=" + SERIAL : "");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] bytes = jpeg.toByteArray();
        out.write(bytes, 0, 2);
        int length = 2 + 12 + note.length();
        out.write(new byte[] {(byte) 0xFF, (byte) 0xE1, (byte) (length >> 8), (byte) length});
        out.write("BUBL1\0\0\0".getBytes(StandardCharsets.US_ASCII));
        int size = note.length();
        out.write(new byte[] {(byte) size, (byte) (size >> 8), (byte) (size >> 16), (byte) (size >> 24)});
        out.write(note.getBytes(StandardCharsets.US_ASCII));
        out.write(bytes, 2, bytes.length - 2);
        return out.toByteArray();
    }

    /** A file saved on the device, as a download from the camera is: from the cache into the device's storage. */
    private Media onDevice(byte[] file, int type, boolean equirect) throws Exception {
        InternalProvider device = (InternalProvider) BublStorage.sharedInstance(app).providersForType(1).iterator().next();
        Media media = new Media(device);
        media.setUUID(UUID.randomUUID());
        media.setMediaType(type);
        media.setEquirect(equirect);
        media.setTimestamp(new Date());
        media.setFileName("camera" + (type == Media.TypePhoto ? ".jpg" : ".mp4"));
        Files.write(Paths.get(BublStorage.sharedInstance().getCache().getMediaPath(media)), file);
        Task<Media> saved = device.saveMedia(media);
        await(saved::isCompleted);
        return saved.getResult();
    }

    // The system's part: the service that the screens start and bind

    private void deliverStarts() {
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
            if (start.hasExtra("uuid")) { // binds are listed too
                service.get().onStartCommand(start, 0, 1);
            }
        }
    }

    // The user's hands

    private <T extends Activity> T open(Class<T> type, Intent intent) throws Exception {
        T activity = Robolectric.buildActivity(type, intent.setClass(app, type)).setup().get();
        settle();
        return activity;
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        return open((Class<T>) Class.forName(next.getComponent().getClassName()), next);
    }

    private static void tap(Activity activity, int id) throws Exception {
        tap(activity.findViewById(id));
    }

    private static void tap(View view) throws Exception {
        assertTrue(view.performClick());
        settle();
    }

    /** The screen's Cancel (in its menu) goes back to the settings screen, above which it clears. */
    private static void cancelled(Activity activity) throws Exception {
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_cancel));
        settle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, settings.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void settle() throws InterruptedException {
        await(() -> false, 100);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        await(done, 15000);
    }

    private static void await(BooleanSupplier done, long ms) throws InterruptedException {
        long deadline = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (!done.getAsBoolean() && System.currentTimeMillis() < deadline);
        shadowOf(Looper.getMainLooper()).idle();
    }
}

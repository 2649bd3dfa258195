/*
 * Exercises MediaActivity and its viewer fragments under Robolectric against a CloudServer started
 * in setUp. setUp also builds and binds the two task services by hand, adds an AVC decoder and the
 * gyroscope and rotation sensors, and logs in. Tests make media on the device (onDevice), in the
 * cloud (cloudMedia) or on a StandInCamera, open them through the files tab's grid or the feed,
 * and act through control, delete and dialogs. They wait with await, which settles the looper and
 * hands each started service intent to its service. viewer raises the fake surface and waits for
 * the medium to load, so it must come before any check on the player; tearDown releases each
 * opened video player and stops the cloud.
 */
package com.braneto.android.mediaviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import bolts.Task;

import com.braneto.android.Launch;
import com.braneto.android.AppStart;
import com.braneto.android.R;
import com.braneto.android.TestCloud;
import com.braneto.android.base.BublApplication;
import com.braneto.android.controls.TabLayout;
import com.braneto.android.main.MainActivity;
import com.braneto.android.networkservice.AbsTaskService;
import com.braneto.android.networkservice.ProcessingService;
import com.braneto.android.networkservice.TransferService;
import com.braneto.android.storage.BublStorage;
import com.braneto.android.storage.CloudProvider;
import com.braneto.android.storage.InternalProvider;
import com.braneto.android.storage.Media;
import com.braneto.android.util.Preferences;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.Color;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import camera.StandInCamera;
import cloud.CloudServer;

/**
 * V1-V4: the media viewer, its info panel, editing and actions, opened from the launcher's screen
 * (the files tab's device, cloud and camera tabs, the feed) on media made on the device, in the
 * cloud stand-in and with the camera stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaViewerJobTest {
    /**
     * The one account: setUp logs it in, and it owns every cloud medium the tests add.
     */
    private static final String EMAIL = "ann@example.com";
    private Application app;
    private CloudServer cloud;
    /**
     * Services built in setUp; await calls their onStartCommand for the service intents the app
     * starts.
     */
    private final List<ServiceController<? extends AbsTaskService>> services = new ArrayList<>();
    /**
     * Every viewer opened through viewer(), so that tearDown can release its player.
     */
    private final List<Activity> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        cloud = TestCloud.start(app);
        cloud.addAccount(EMAIL, "secret12");
        cloud.setProfile(EMAIL, "Ann Lee", null);
        for (Class<? extends AbsTaskService> type : List.of(TransferService.class, ProcessingService.class)) {
            ServiceController<? extends AbsTaskService> service = Robolectric.buildService(type).create();
            // Each service is created and its binder registered for its intent, so the app's
            // bindService calls connect to these instances.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), new ComponentName(app, type), service.get().onBind(null));
            services.add(service);
        }
        // An AVC decoder with 4096-byte input and output buffers that copies each input buffer to
        // its output unchanged.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        SensorManager sensors = app.getSystemService(SensorManager.class);
        // The gyroscope and game rotation vector sensors must exist for the tilt mode to register
        // a listener.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR));
        Launch.main();
        CloudProvider.getProvider(app).login(EMAIL, "secret12").waitForCompletion();
    }

    @After
    public void tearDown() throws Exception {
        for (Activity activity : opened) {
            // The player's thread ends with the viewer (its onDestroy releases it).
            if (fragment(activity) instanceof VideoViewerFragment && ((VideoViewerFragment) fragment(activity)).player != null) {
                ((VideoViewerFragment) fragment(activity)).player.release();
            }
        }
        cloud.stop();
    }

    /** V1: a device photo in touch, tilt and VR modes; a device video played, paused and sought. */
    @Test
    public void deviceMediaPlayInEachMode() throws Exception {
        // Type 1 makes a photo, as onDevice files it.
        Media photo = onDevice(TestCloud.jpeg(Color.RED), 1);
        MediaActivity viewer = open(0, photo);
        AbsViewerFragment fragment = fragment(viewer);
        SensorManager sensors = app.getSystemService(SensorManager.class);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.media_gyro_touch_button).getVisibility());

        // Each mode tap goes touch, tilt, VR, then touch again: tilt registers viewRenderer as a
        // sensor listener, VR locks landscape, and back in touch the listener is gone and the
        // orientation is unspecified.
        mode(viewer);
        assertText(R.string.media_viewer_screen_type_tilt, viewer, R.id.tilt_touch_instruction_label);
        assertTrue(shadowOf(sensors).hasListener(fragment.viewRenderer));
        mode(viewer);
        assertText(R.string.media_viewer_screen_type_vr, viewer, R.id.tilt_touch_instruction_label);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, viewer.getRequestedOrientation());
        mode(viewer);
        assertText(R.string.media_viewer_screen_type_touch, viewer, R.id.tilt_touch_instruction_label);
        assertFalse(shadowOf(sensors).hasListener(fragment.viewRenderer));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, viewer.getRequestedOrientation());
        // The phone turned: the viewer is made again, with its one photo.
        viewer.recreate();
        Launch.settle();
        // The recreated viewer is a new instance, reached through the application's current
        // activity.
        Activity turned = BublApplication.getInstance().getCurrentActivity();
        assertFalse(turned.isFinishing());
        // One child in the container: the viewer's content is not added twice when it is
        // recreated.
        assertEquals(1, ((ViewGroup) turned.findViewById(R.id.container)).getChildCount());
        turned.finish();

        Media video = onDevice(TestCloud.mp4(), 2);
        // The video's track is registered at its cache path before the viewer opens it.
        playable(BublStorage.sharedInstance(app).getCache().getMediaPath(video));
        VideoViewerFragment player = (VideoViewerFragment) fragment(open(0, video));
        assertEquals(VideoPlayer.PlaybackState.Playing, player.player.getState());
        // The 3 s track gives a seek bar maximum of 3, so the bar counts whole seconds.
        assertEquals(3, player.seekBar.getMax());
        // The play button toggles: playing, paused, then playing again.
        control(player.getActivity(), R.id.play_button);
        assertEquals(VideoPlayer.PlaybackState.Paused, player.player.getState());
        control(player.getActivity(), R.id.play_button);
        assertEquals(VideoPlayer.PlaybackState.Playing, player.player.getState());

        SeekBar.OnSeekBarChangeListener seeking = shadowOf(player.seekBar).getOnSeekBarChangeListener();
        // Starting a seek hides the play button; seeking to 2 and releasing shows it again once
        // the video has loaded.
        seeking.onStartTrackingTouch(player.seekBar);
        assertFalse(player.playButton.isShown());
        player.seekBar.setProgress(2);
        seeking.onStopTrackingTouch(player.seekBar);
        await(() -> player.isLoaded);
        assertEquals(View.VISIBLE, player.playButton.getVisibility());
    }

    /** V1: a photo and a video of the cloud, from the cloud tab; the video streams from its address. */
    @Test
    public void cloudMediaOpenFromTheCloudTab() throws Exception {
        String photo = cloud.addMedia(EMAIL, "photo", "Pier", TestCloud.jpeg(Color.BLUE));
        String video = cloud.addMedia(EMAIL, "video", "Waves", TestCloud.mp4());
        // Both media must be ready before the app fetches them.
        await(() -> "ready".equals(cloud.mediaStatus(photo)) && "ready".equals(cloud.mediaStatus(video)));
        Media streamed = cloudMedia(video);
        Task<com.github.kevinsawicki.http.HttpRequest> address = streamed.getProvider().getMediaDownloadRequest(streamed, Media.MediaFormat.Equirect);
        address.waitForCompletion();
        // The video's Equirect download address is made playable, because the player streams from
        // that address.
        playable(address.getResult().url().toString());

        MainActivity main = Launch.main();
        Launch.tap(main.findViewById(R.id.files_button));
        ((TabLayout) main.findViewById(R.id.tab_bar)).getTabAt(1).select();
        await(() -> ((GridView) main.findViewById(R.id.grid_view)).getCount() == 2);
        for (int cell = 0; cell < 2; cell++) {
            AbsViewerFragment viewer = fragment(open(main, cell));
            assertTrue(viewer.isLoaded);
            // The order of the two cells is not assumed: the video's cell is checked for playing,
            // the other for the photo's UUID.
            if (viewer instanceof VideoViewerFragment) {
                assertEquals(VideoPlayer.PlaybackState.Playing, ((VideoViewerFragment) viewer).player.getState());
            } else {
                assertEquals(photo, viewer.media.getUUID().toString());
            }
            viewer.getActivity().finish();
        }
    }

    /** V1: a photo and a video that the camera took, from the camera tab (each is fetched first). */
    @Test
    public void cameraMediaOpenFromTheCameraTab() throws Exception {
        StandInCamera camera = new StandInCamera("0a1b2c3d4e5f");
        camera.start();
        try {
            // The session id is read from results.sessionId in the JSON answer.
            String session = osc(camera, "camera.startSession", "{}").getAsJsonObject("results").get("sessionId").getAsString();
            osc(camera, "camera.takePicture", "{sessionId:'" + session + "'}");
            await(() -> camera.getMediaNames().size() == 1);
            // setOptions switches the capture mode, then _bublCaptureVideo starts a capture that
            // _bublStop ends by its id, which adds the second file.
            osc(camera, "camera.setOptions", "{sessionId:'" + session + "',options:{captureMode:'_bublVideo'}}");
            String video = osc(camera, "camera._bublCaptureVideo", "{sessionId:'" + session + "'}").get("id").getAsString();
            post(camera, "/osc/commands/_bublStop", "{id:'" + video + "'}");
            await(() -> camera.getMediaNames().size() == 2);
            osc(camera, "camera.closeSession", "{sessionId:'" + session + "'}");

            // The camera's address is saved and its network joined, then a network change is
            // signalled before the main screen starts.
            Preferences.saveString(app, "camera-address", camera.getAddress());
            AppStart.joinWifi(app, "\"Braneto_360\"", camera.getBssid());
            TestCloud.networkChanged();
            MainActivity main = Launch.main();
            Launch.tap(main.findViewById(R.id.files_button));
            TabLayout tabs = main.findViewById(R.id.tab_bar);
            // The test waits until tab 2, the camera tab, is enabled before selecting it.
            await(() -> tabs.getTabAt(2).isEnabled());
            tabs.getTabAt(2).select();
            GridView grid = main.findViewById(R.id.grid_view);
            await(() -> grid.getCount() == 2);
            for (int cell = 0; cell < 2; cell++) {
                Media medium = (Media) grid.getItemAtPosition(cell);
                // Media type 2 is a video; its cache path is made playable before opening, since
                // the viewer opens the copy it fetches into the cache.
                if (medium.getMediaType() == 2) {
                    playable(BublStorage.sharedInstance(app).getCache().getMediaPath(medium));
                }
                AbsViewerFragment viewer = fragment(open(main, cell));
                assertFalse(viewer.getActivity().isFinishing());
                // Opening must have fetched the camera file into the cache.
                assertTrue(BublStorage.sharedInstance(app).getCache().hasMedia(medium));
                if (viewer instanceof VideoViewerFragment) {
                    assertEquals(VideoPlayer.PlaybackState.Playing, ((VideoViewerFragment) viewer).player.getState());
                }
                viewer.getActivity().finish();
            }
        } finally {
            // The camera is stopped even when an assertion fails.
            camera.stop();
        }
    }

    /** V2: the info panel of a cloud photo: date, size and resolution, author, upload date. */
    @Test
    public void infoPanelShowsTheMedium() throws Exception {
        MediaActivity viewer = open(1, cloudMedia(cloud.addMedia(EMAIL, "photo", "Pier", TestCloud.jpeg(Color.BLUE))));
        control(viewer, R.id.media_info_panel_button);
        // frames draws the window so the drawer's slide advances; the wait ends once the drawer is
        // open on mediaEditViewController.
        await(() -> frames(viewer) && fragment(viewer).drawerLayout.isDrawerOpen(fragment(viewer).mediaEditViewController));
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.media_info_list_view).getVisibility());
        // The metadata label must end with the resolution, 64x32.
        assertTrue(text(viewer, R.id.label_media_metadata).endsWith("64x32"));
        assertEquals("Ann Lee", text(viewer, R.id.label_author));
        assertFalse(text(viewer, R.id.label_date_created).isEmpty());
        assertFalse(text(viewer, R.id.label_date_uploaded).isEmpty());
        assertEquals("Pier", text(viewer, R.id.media_edit_title));
    }

    /** V3: a new title and description, typed in the info panel and saved, reach the cloud. */
    @Test
    public void editedTitleAndDescriptionAreSaved() throws Exception {
        String uuid = cloud.addMedia(EMAIL, "photo", "Pier", TestCloud.jpeg(Color.BLUE));
        MediaActivity viewer = open(1, cloudMedia(uuid));
        control(viewer, R.id.media_info_panel_button);
        EditText title = viewer.findViewById(R.id.media_edit_title);
        EditText description = viewer.findViewById(R.id.media_edit_description);
        Launch.tap(title);
        // The title must take focus on a tap before its text is set.
        assertTrue(title.hasFocus());
        title.setText("Pier at dusk");
        Launch.tap(description);
        description.setText("Low tide");
        // The right bar button saves both fields.
        Launch.tap(viewer.findViewById(R.id.media_edit_right_bar_button));
        // Each poll fetches the medium again through cloudMedia, until the new description
        // arrives; the title is then checked once.
        await(() -> "Low tide".equals(cloudMedia(uuid).getDesc()));
        assertEquals("Pier at dusk", cloudMedia(uuid).getTitle());
    }

    /** V4: sharing a device photo uploads it first, then offers its link. */
    @Test
    public void shareUploadsFirstThenOffersTheLink() throws Exception {
        Media photo = onDevice(TestCloud.jpeg(Color.GREEN), 1);
        MediaActivity viewer = open(0, photo);
        control(viewer, R.id.media_share_button);
        // While the upload runs, a showing dialog carries the progress message.
        assertTrue(dialogs().contains("Generating Share Link..."));
        Intent[] chooser = new Intent[1];
        // The one-slot array lets the lambda keep the intent it found. Each poll takes the next
        // started intent, so any intent that is not ACTION_CHOOSER is passed over.
        await(() -> (chooser[0] = shadowOf(viewer).getNextStartedActivity()) != null && Intent.ACTION_CHOOSER.equals(chooser[0].getAction()));
        // The shared text sits in the intent wrapped inside the chooser's EXTRA_INTENT.
        String text = ((Intent) chooser[0].getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The link holds the cloud UUID, and the cloud knows that medium, so the photo was
        // uploaded before sharing.
        assertTrue(text, text.contains(CloudProvider.getProvider(app).getCloudUuidString(photo)));
        assertFalse(cloud.mediaStatus(CloudProvider.getProvider(app).getCloudUuidString(photo)) == null);
    }

    /** V1, V4: a photo of the public feed opens in the viewer, whose share offers its link. */
    @Test
    public void feedPhotoSharesItsLink() throws Exception {
        String uuid = cloud.addMedia(EMAIL, "photo", "Harbour", TestCloud.jpeg(Color.CYAN));
        await(() -> "ready".equals(cloud.mediaStatus(uuid)));
        // Publishing puts the ready photo in the public feed.
        cloud.publish(uuid);
        MainActivity main = Launch.main();
        // The feed's open button starts the viewer directly, without the files grid.
        main.findViewById(R.id.open_media_button).performClick();
        MediaActivity viewer = viewer(main);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.explore_actions_layout).getVisibility());
        control(viewer, R.id.media_share_button);
        Intent[] chooser = new Intent[1];
        await(() -> (chooser[0] = shadowOf(viewer).getNextStartedActivity()) != null && Intent.ACTION_CHOOSER.equals(chooser[0].getAction()));
        String text = ((Intent) chooser[0].getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The link ends with the experiences path and the cloud UUID.
        assertTrue(text, text.endsWith("/app/experiences/" + uuid));
    }

    /**
     * V4: a device photo uploaded from the panel, deleted from the cloud only, then from the device,
     * its one location left, which closes the viewer; a cloud photo saved to
     * the device, then deleted from all locations, which closes the viewer.
     */
    @Test
    public void uploadSaveAndDeleteFromOneOrAllLocations() throws Exception {
        Media photo = onDevice(TestCloud.jpeg(Color.YELLOW), 1);
        MediaActivity viewer = open(0, photo);
        // Upload through the panel's upload item.
        Launch.tap(viewer.findViewById(R.id.editable_upload).findViewById(R.id.button));
        // Waits until the provider holds the medium and the cloud reports it ready.
        await(() -> CloudProvider.getProvider(app).hasMedia(photo) && "ready".equals(cloud.mediaStatus(CloudProvider.getProvider(app).getCloudUuidString(photo))));
        String uploaded = CloudProvider.getProvider(app).getCloudUuidString(photo);
        // Deleted from the cloud only: the device copy stays and the viewer stays open.
        delete(viewer, app.getString(R.string.bubl_cloud));
        await(() -> cloud.mediaStatus(uploaded) == null);
        assertTrue(where(photo.getUUID())[0]);
        assertFalse(viewer.isFinishing());
        // With one location left, delete shows a confirmation naming the device instead of a list;
        // it is accepted through the action button.
        Launch.tap(viewer.findViewById(R.id.editable_delete).findViewById(R.id.button));
        await(() -> dialogs().contains("Delete item from " + app.getString(R.string.my_device)));
        Launch.tap(ShadowDialog.getLatestDialog().findViewById(R.id.action_button));
        // Deleting the last location closes the viewer.
        await(() -> viewer.isFinishing() && !where(photo.getUUID())[0]);

        Media inCloud = cloudMedia(cloud.addMedia(EMAIL, "photo", "Pier", TestCloud.jpeg(Color.BLUE)));
        MediaActivity other = open(1, inCloud);
        // Saves the cloud photo to the device.
        Launch.tap(other.findViewById(R.id.editable_download).findViewById(R.id.button));
        await(() -> where(inCloud.getUUID())[0]);
        // All locations removes both copies, and the viewer closes.
        delete(other, "All locations");
        await(() -> !where(inCloud.getUUID())[0] && !where(inCloud.getUUID())[1]);
        await(other::isFinishing);
    }

    /** V3, V4: the cloud gone, a failed delete or save leaves the viewer open on its photo. */
    @Test
    public void failedDeleteOrSaveKeepsTheViewerOpen() throws Exception {
        MediaActivity viewer = open(1, cloudMedia(cloud.addMedia(EMAIL, "photo", "Pier", TestCloud.jpeg(Color.BLUE))));
        control(viewer, R.id.media_info_panel_button);
        Launch.tap(viewer.findViewById(R.id.media_edit_title));
        ((EditText) viewer.findViewById(R.id.media_edit_title)).setText("Pier at dusk");
        Launch.tap(viewer.findViewById(R.id.editable_delete).findViewById(R.id.button));
        await(() -> dialogs().contains("Delete item from " + app.getString(R.string.bubl_cloud)));
        // The cloud is stopped after the dialog shows but before it is confirmed, so the delete
        // request fails.
        cloud.stop();
        Launch.tap(ShadowDialog.getLatestDialog().findViewById(R.id.action_button));
        // String.valueOf turns a missing toast into the text "null" instead of throwing.
        await(() -> ("Delete from " + app.getString(R.string.bubl_cloud) + " failed").equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // Settling lets any closing of the viewer happen before it is checked.
        Launch.settle();
        assertFalse(viewer.isFinishing());

        // The edited title was not saved yet; saving now fails because the cloud is down.
        Launch.tap(viewer.findViewById(R.id.media_edit_right_bar_button));
        await(() -> "Media Update Failed".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        Launch.settle();
        assertFalse(viewer.isFinishing());
    }

    // The user's steps

    private MediaActivity open(MainActivity main, int cell) throws Exception {
        ((GridView) main.findViewById(R.id.grid_view)).performItemClick(null, cell, 0);
        // The grid's item click with a null view taps the position; viewer then follows the
        // activity it starts.
        return viewer(main);
    }

    /** The viewer that from started, once its surface is up and its medium loaded. */
    private MediaActivity viewer(Activity from) throws Exception {
        MediaActivity viewer = (MediaActivity) Launch.follow(from);
        opened.add(viewer);
        SurfaceView surface = viewer.findViewById(R.id.media_player_glSurfaceView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // The callbacks are copied first, so callbacks added or removed during these calls do not
        // disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
            // Reports a 720x1280 surface.
            callback.surfaceChanged(holder, 1, 720, 1280);
        }
        // Also ends when the viewer finishes, so an open that fails does not wait the full 30 s.
        await(() -> viewer.isFinishing() || viewer.findViewById(R.id.fade_view).getVisibility() == View.GONE);
        return viewer;
    }

    /** Opens medium from the device tab (0) or the cloud tab (1) of the files tab. */
    private MediaActivity open(int tab, Media medium) throws Exception {
        MainActivity main = Launch.main();
        Launch.tap(main.findViewById(R.id.files_button));
        ((TabLayout) main.findViewById(R.id.tab_bar)).getTabAt(tab).select();
        GridView grid = main.findViewById(R.id.grid_view);
        // A one-slot array lets the lambda pass the found position out; the last match wins.
        int[] cell = {-1};
        // Retries until the grid lists the medium.
        await(() -> {
            for (int i = 0; i < grid.getCount(); i++) {
                if (grid.getItemAtPosition(i) instanceof Media && ((Media) grid.getItemAtPosition(i)).getUUID().equals(medium.getUUID())) {
                    cell[0] = i;
                }
            }
            return cell[0] >= 0;
        });
        return open(main, cell[0]);
    }

    /** A tap on a control of the viewer; a tap on the screen first brings the hidden controls back. */
    private static void control(Activity viewer, int id) {
        // In full screen the controls are hidden: a DOWN and an UP 50 ms apart at (100, 100) on
        // the surface make a tap that brings them back, and idling the looper lets them appear.
        if (fragment(viewer).isFullScreen) {
            View screen = viewer.findViewById(R.id.media_player_glSurfaceView);
            long now = SystemClock.uptimeMillis();
            screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
            screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
        Launch.tap(viewer.findViewById(id));
    }

    /** The frames that the screen draws (the drawer slides in as they are drawn); always true. */
    private static boolean frames(Activity activity) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888));
        // 20 rounds of 20 ms, 400 ms of looper time, each drawn onto a 720x1280 bitmap canvas.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            activity.getWindow().getDecorView().draw(canvas);
        }
        return true;
    }

    private void mode(MediaActivity viewer) throws Exception {
        // Taps the mode button, then idles the main looper for a second.
        control(viewer, R.id.media_gyro_touch_button);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The delete button, then the location named in the list, or the confirmation of the only one. */
    private void delete(MediaActivity viewer, String location) throws Exception {
        Launch.tap(viewer.findViewById(R.id.editable_delete).findViewById(R.id.button));
        // Waits for an AlertDialog that is showing; its list offers the locations.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // The item's text must match exactly; the first match is clicked and the method
            // returns.
            if (location.equals(String.valueOf(list.getItemAtPosition(i)))) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        // No item carries that text.
        throw new AssertionError(location + " not offered");
    }

    // The media made for the tests

    /** A photo (1) or video (2) that the device took, as the app files it. */
    private Media onDevice(byte[] file, int type) throws Exception {
        InternalProvider device = InternalProvider.getInstance(app);
        Media medium = new Media(device);
        medium.setUUID(UUID.randomUUID());
        medium.setMediaType(type);
        medium.setEquirect(true);
        medium.setTimestamp(new Date());
        // Type 1 gets .jpg and any other type .mp4.
        medium.setFileName(medium.getUUID() + (type == 1 ? ".jpg" : ".mp4"));
        // The file is written to the cache path before the row is saved.
        Files.write(Paths.get(BublStorage.sharedInstance(app).getCache().getMediaPath(medium)), file);
        Task<Media> saved = device.saveMedia(medium);
        saved.waitForCompletion();
        // Returns the Media the save produced, not the object built here.
        return saved.getResult();
    }

    /**
     * Waits until the cloud reports the medium ready, then loads it through the app's cloud
     * provider by that UUID.
     */
    private Media cloudMedia(String cloudUuid) throws Exception {
        await(() -> "ready".equals(cloud.mediaStatus(cloudUuid)));
        Task<Media> medium = CloudProvider.getProvider(app).getMedia(UUID.fromString(cloudUuid));
        medium.waitForCompletion();
        return medium.getResult();
    }

    /** The host's decoder finds a 3 s video track at path (no audio track). */
    private static void playable(String path) {
        // A 64x32 AVC track of 3,000,000 microseconds with 2048 zero bytes of sample data,
        // registered under the path string, which must match what the player opens.
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 32);
        format.setLong(MediaFormat.KEY_DURATION, 3_000_000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, new byte[2048]);
    }

    /** A command of the camera's OSC protocol, as a phone's app would send it. */
    private static JsonObject osc(StandInCamera camera, String name, String parameters) throws Exception {
        // parameters is a JSON fragment, which may use single quotes and unquoted names; post
        // parses it leniently and sends it as strict JSON.
        return post(camera, "/osc/commands/execute", "{name:'" + name + "',parameters:" + parameters + "}");
    }

    private static JsonObject post(StandInCamera camera, String path, String body) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("http://" + camera.getAddress() + path).openConnection();
        // With setDoOutput, HttpURLConnection sends a POST.
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json");
        http.getOutputStream().write(JsonParser.parseString(body).toString().getBytes(StandardCharsets.UTF_8));
        // The answer is read as a JSON object; a status of 400 or more makes getInputStream throw.
        try (InputStreamReader answer = new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(answer).getAsJsonObject();
        }
    }

    /** Whether the device and the cloud hold the medium. */
    private boolean[] where(UUID uuid) throws Exception {
        Task<Media> device = InternalProvider.getInstance(app).getMedia(uuid);
        Task<Media> inCloud = CloudProvider.getProvider(app).getMedia(uuid);
        device.waitForCompletion();
        inCloud.waitForCompletion();
        return new boolean[] {!device.isFaulted(), !inCloud.isFaulted()};
    }

    // Looking at the screens

    private static AbsViewerFragment fragment(Activity viewer) {
        // The viewer fragment placed in R.id.container.
        return (AbsViewerFragment) viewer.getFragmentManager().findFragmentById(R.id.container);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void assertText(int expected, Activity activity, int id) {
        assertEquals(app.getString(expected), text(activity, id));
    }

    /**
     * Joins, one per line, the text of every TextView in each dialog still showing, so a check can
     * look for a message anywhere in them.
     */
    private static String dialogs() {
        StringBuilder texts = new StringBuilder();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                collect(dialog.getWindow().getDecorView(), texts);
            }
        }
        return texts.toString();
    }

    /**
     * Walks the view tree depth first, adding each TextView's text followed by a newline.
     */
    private static void collect(View view, StringBuilder texts) {
        if (view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Runs the main looper, the background tasks and the services that the screens start (the
     * system's part) until done holds, 30 s at most.
     */
    private void await(Check done) throws Exception {
        // done is checked before each round, so a condition already true returns at once.
        for (long end = System.currentTimeMillis() + 30000; !done.holds(); ) {
            // The 30 s limit is wall-clock time, checked at the start of each round.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Launch.settle();
            // Every started service intent is drained: one with a uuid extra goes to the service
            // whose class it names, with start id 1, and the others are dropped.
            for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
                for (ServiceController<? extends AbsTaskService> service : services) {
                    if (start.hasExtra("uuid") && start.getComponent().getClassName().equals(service.get().getClass().getName())) {
                        service.get().onStartCommand(start, 0, 1);
                    }
                }
            }
            // Advances the main looper's clock by 300 ms, running the delayed work that falls due
            // in that time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
    }

    /**
     * A condition for await whose holds may throw, so a check can call blocking or failing code.
     */
    private interface Check {
        boolean holds() throws Exception;
    }
}

/*
 * Drives the files tab end to end against a StandInCamera and a CloudServer that each test starts
 * and tearDown stops. Each test logs in, opens the tab through filesTab, then starts saves,
 * uploads and deletes with select (a long press, then a drag) and confirm (a bottom-bar button,
 * then the dialog's action). Launch.until polls the outcome, and shown records over those polls
 * what each grid cell displayed. The camera is reached directly over HTTP through osc, capture and
 * download, and the cloud through its own test methods. result blocks on a bolts Task for 10 s at
 * most.
 */
package com.braneto.android.managemedia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.braneto.android.AppStart;
import com.braneto.android.Launch;
import com.braneto.android.R;
import com.braneto.android.TestCloud;
import com.braneto.android.explore.FeedJobTest;
import com.braneto.android.main.MainActivity;
import com.braneto.android.mediaviewer.MediaActivity;
import com.braneto.android.networkservice.ProcessingService;
import com.braneto.android.networkservice.TransferService;
import com.braneto.android.storage.BublStorage;
import com.braneto.android.storage.CloudProvider;
import com.braneto.android.storage.InternalProvider;
import com.braneto.android.storage.Media;
import com.braneto.android.util.Preferences;

import camera.StandInCamera;
import cloud.CloudServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.awt.Color;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;

/**
 * The files tab (F1-F5) from the launcher, against the camera and cloud stand-ins: its tabs, grid,
 * select mode and the transfers its buttons start.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    /**
     * Only the tests that need them set these; tearDown stops whichever is non-null, so a failing
     * test still stops its servers.
     */
    private StandInCamera camera;
    private CloudServer cloud;

    @After
    public void tearDown() {
        if (camera != null) {
            camera.stop();
        }
        if (cloud != null) {
            cloud.stop();
        }
    }

    /** F1 camera tab, F2 save to device, upload, delete on the device and camera, F3 the cells, F5 the device's files, rows, thumbnail, cache. */
    @Test
    public void cameraMediaSavedToDeviceThenDeleted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        camera = new StandInCamera("0a1b2c3d4e5f");
        // The camera must be running before capture sends it commands over HTTP.
        camera.start();
        capture(2);
        // Points the app at the camera: its address goes into the preferences and the phone joins
        // the camera's network with its BSSID.
        Preferences.saveString(app, "camera-address", camera.getAddress());
        AppStart.joinWifi(app, "\"Braneto_360\"", camera.getBssid());
        cloud = TestCloud.start(app);
        Launch.pointAt(cloud.baseUrl());
        cloud.addAccount("cam@example.com", "secret12");
        Launch.services(TransferService.class, ProcessingService.class);
        MainActivity main = Launch.main();
        // waitForCompletion blocks until the login task ends; its result is not checked.
        CloudProvider.getProvider(main).login("cam@example.com", "secret12").waitForCompletion();
        ManageMediaFragment files = filesTab(main);

        // Tab 2 is the camera tab, 0 the device tab and 1 the cloud tab.
        files.getTabBar().getTabAt(2).select();
        // Both captures must be listed, polling for up to 20 s.
        assertTrue(Launch.until(() -> files.getMedias().size() == 2, 20));
        // The newest capture is deleted on the camera after the listing: saving it fails.
        Media gone = files.getMedias().get(0);
        Media kept = files.getMedias().get(1);
        osc("{\"name\":\"camera.delete\",\"parameters\":{\"fileUri\":\"" + gone.getCameraFileUri() + "\"}}");
        // Cells 0 and 1 are selected: a long press on 0, then a drag to 1.
        select(files, 0, 1);
        // The confirmation's text must carry the count 2 in the save_items_to_your_device string.
        assertEquals(app.getString(R.string.save_items_to_your_device, 2), confirm(files, R.id.download));

        // Each cell shows its progress, then for a second the error or the checkmark (the camera's
        // photos are downloaded in one go: the wheel goes from 0 to full).
        Set<String> seen = new HashSet<>();
        // Expected per position: cell 1 (kept) shows progress and then the checkmark, cell 0
        // (gone) ends with the error.
        List<String> shownAll = Arrays.asList("1 progress", "0 error", "1 checkmark");
        // The result of until is not used. The assert below prints every state seen, because a
        // state lasts only briefly and is caught only if a poll happens to sample it.
        Launch.until(() -> shown(files, seen, 2).containsAll(shownAll), 30);
        assertTrue(seen.toString(), seen.containsAll(shownAll));
        InternalProvider internal = InternalProvider.getInstance(app);
        // The saved copy keeps the camera medium's UUID.
        Media saved = result(internal.getMedia(kept.getUUID()));
        // The saved file must equal, byte for byte, the file fetched straight from the camera.
        assertArrayEquals(download(kept.getCameraFileUri()), Files.readAllBytes(new File(internal.getMediaPath(saved)).toPath()));
        // The transfer leaves nothing in the cache directory.
        assertEquals(0, new File(app.getCacheDir(), "bublcache").list().length);

        // The device tab: the saved one with its thumbnail; deleted there, its file, row and thumbnail go.
        files.getTabBar().getTabAt(0).select();
        // Waits for both the one listed medium and its loaded bitmap, since the thumbnail file is
        // checked next.
        assertTrue(Launch.until(() -> files.getMedias().size() == 1 && hasThumbnail(cell(files, 0)), 10));
        File thumbnail = new File(internal.getThumbnailPath(saved));
        assertTrue(thumbnail.exists());
        select(files, 0);
        assertEquals(app.getString(R.string.delete_items, 1), confirm(files, R.id.delete));
        // Deleting on the device removes the media file, its thumbnail and every row of the
        // internal provider.
        assertTrue(Launch.until(() -> files.getMedias().isEmpty(), 10));
        assertFalse(new File(internal.getMediaPath(saved)).exists());
        assertFalse(thumbnail.exists());
        assertTrue(result(internal.getMediaListAll()).isEmpty());

        // Uploaded from the camera to the cloud, then deleted on the camera, from its tab.
        files.getTabBar().getTabAt(2).select();
        // Only kept is left on the camera now.
        assertTrue(Launch.until(() -> files.getMedias().size() == 1, 20));
        select(files, 0);
        assertEquals(app.getString(R.string.upload_items_to_bubl_cloud, 1), confirm(files, R.id.upload));
        CloudProvider cloudProvider = CloudProvider.getProvider(app);
        // Polls for up to 30 s until kept has a cloud UUID and the server reports that medium
        // ready.
        assertTrue(Launch.until(() -> cloudProvider.getCloudUuidString(kept) != null
                && "ready".equals(cloud.mediaStatus(cloudProvider.getCloudUuidString(kept))), 30));
        select(files, 0);
        assertEquals(app.getString(R.string.delete_items, 1), confirm(files, R.id.delete));
        // The camera delete empties both the camera's own list and the tab.
        assertTrue(Launch.until(() -> camera.getMediaNames().isEmpty() && files.getMedias().isEmpty(), 10));
    }

    /**
     * F2 upload of several at once, F3 cloud uploads (five at a time, the rest waiting), F4 processing
     * until ready or failed, F1 cloud tab, F2 delete in the cloud.
     */
    @Test
    public void deviceMediaUploadedUntilReadyThenDeletedInCloud() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        cloud = TestCloud.start(app);
        Launch.pointAt(cloud.baseUrl());
        cloud.addAccount("ann@example.com", "secret12");
        Launch.services(TransferService.class, ProcessingService.class);
        MainActivity main = Launch.main();
        CloudProvider.getProvider(main).login("ann@example.com", "secret12").waitForCompletion();
        // The orange photo's bytes are kept so they can be compared with the cloud's download
        // later.
        byte[] jpeg = TestCloud.jpeg(Color.ORANGE);
        Media photo = devicePhoto(jpeg);
        List<Media> photos = new ArrayList<>(List.of(photo));
        for (Color color : new Color[]{Color.RED, Color.GREEN, Color.BLUE, Color.CYAN, Color.MAGENTA}) {
            photos.add(devicePhoto(TestCloud.jpeg(color)));
        }
        // broken is left out of photos, so the ready check below skips it; its processing must end
        // as failed.
        Media broken = devicePhoto("not a jpeg".getBytes(StandardCharsets.UTF_8));
        ManageMediaFragment files = filesTab(main);
        // All seven device media must be listed before selecting.
        assertTrue(Launch.until(() -> files.getMedias().size() == 7, 10));

        // Every position is selected with one long press and a drag.
        select(files, 0, 1, 2, 3, 4, 5, 6);
        // A busy cloud: it answers the uploads' first requests together.
        new Thread(() -> {
            synchronized (cloud) {
                // parkNanos can return early, so the monitor on cloud is held for a second at
                // most.
                LockSupport.parkNanos(1_000_000_000L);
            }
        }).start();
        assertEquals(app.getString(R.string.upload_items_to_bubl_cloud, 7), confirm(files, R.id.upload));
        // Each cell shows the checkmark once its photo is ready in the cloud, the broken file's the error.
        Set<String> seen = new HashSet<>();
        List<String> shownAll = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            // The expected state is read per current position, because the tab's order decides
            // which cell holds broken: its cell ends with the error, every other cell with the
            // checkmark.
            shownAll.add(i + (files.getMedias().get(i).getUUID().equals(broken.getUUID()) ? " error" : " checkmark"));
        }
        // Sixty seconds allows for seven uploads and their processing.
        Launch.until(() -> shown(files, seen, 7).containsAll(shownAll), 60);
        assertTrue(seen.toString(), seen.containsAll(shownAll));
        CloudProvider cloudProvider = CloudProvider.getProvider(app);
        for (Media media : photos) {
            assertEquals("ready", cloud.mediaStatus(cloudProvider.getCloudUuidString(media)));
        }
        assertEquals("failed", cloud.mediaStatus(cloudProvider.getCloudUuidString(broken)));

        files.getTabBar().getTabAt(1).select();
        assertTrue(Launch.until(() -> files.getMedias().size() == 7, 10));
        // The original photo is found by UUID rather than by position in the cloud tab.
        Media inCloud = files.getMedias().stream().filter(media -> media.getUUID().equals(photo.getUUID())).findFirst().get();
        assertEquals("ready", inCloud.getStatus());
        int position = files.getMedias().indexOf(inCloud);
        // A tap on its cell must start MediaActivity.
        files.getGridView().performItemClick(files.getGridView().getChildAt(position), position, 0);
        assertEquals(MediaActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The cloud copy's Equirect download returns exactly the bytes that were uploaded.
        try (InputStream in = result(cloudProvider.getMediaDownloadRequest(inCloud, Media.MediaFormat.Equirect)).stream()) {
            assertArrayEquals(jpeg, in.readAllBytes());
        }

        // The cloud UUID is read before the delete, since the medium then leaves the list.
        String cloudUuid = cloudProvider.getCloudUuidString(files.getMedias().get(0));
        select(files, 0);
        assertEquals(app.getString(R.string.delete_items, 1), confirm(files, R.id.delete));
        assertTrue(Launch.until(() -> files.getMedias().size() == 6, 10));
        // The server no longer knows the medium, so mediaStatus gives null.
        assertEquals(null, cloud.mediaStatus(cloudUuid));
    }

    /** F1: pages of 25 in the cloud tab, the filter, and pull to refresh. */
    @Test
    public void cloudTabPagesFiltersAndRefreshes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        cloud = TestCloud.start(app);
        Launch.pointAt(cloud.baseUrl());
        cloud.addAccount("bob@example.com", "secret12");
        byte[] jpeg = TestCloud.jpeg(Color.BLUE);
        // 25 photos and 3 videos make 28 media, one page of 25 plus 3.
        for (int i = 0; i < 25; i++) {
            cloud.addMedia("bob@example.com", "photo", "photo " + i, jpeg);
        }
        for (int i = 0; i < 3; i++) {
            cloud.addMedia("bob@example.com", "video", "video " + i, mp4());
        }
        Launch.services(TransferService.class, ProcessingService.class);
        MainActivity main = Launch.main();
        CloudProvider.getProvider(main).login("bob@example.com", "secret12").waitForCompletion();
        ManageMediaFragment files = filesTab(main);
        files.getTabBar().getTabAt(1).select();
        // The first page holds 25, and cell 0's thumbnail must be loaded.
        assertTrue(Launch.until(() -> files.getMedias().size() == 25 && hasThumbnail(cell(files, 0)), 10));

        // Scrolling to the last position loads the next page, adding the 3 videos: 25 + 3 = 28.
        files.getGridView().setSelection(24);
        assertTrue(Launch.until(() -> files.getMedias().size() == 28, 10));

        // Photos only: one page of exactly 25, and paging past it ends without adding it again.
        Launch.tap(main.getActionBar().getCustomView().findViewById(R.id.filter_button));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.photos));
        assertTrue(Launch.until(() -> files.getMedias().size() == 25, 10));
        files.getGridView().setSelection(24);
        // The wait ends once the adapter's count equals the list's; the list must then still hold
        // exactly 25.
        assertTrue(Launch.until(() -> files.getGridView().getAdapter().getCount() == files.getMedias().size(), 10));
        assertEquals(25, files.getMedias().size());

        // Added after the listing, this photo appears only after a refresh.
        cloud.addMedia("bob@example.com", "photo", "new", jpeg);
        files.getGridView().setSelection(0);
        // The pull to refresh starts only once the grid is back at its top.
        assertTrue(Launch.until(() -> files.getGridView().getFirstVisiblePosition() == 0, 5));
        FeedJobTest.pullToRefresh(files.getRefreshLayout());
        assertTrue(Launch.until(() -> !files.getRefreshLayout().isRefreshing(), 10));
        // The newest medium comes first.
        assertEquals("new", files.getMedias().get(0).getTitle());

        // Saved from the cloud to the device.
        Media fromCloud = files.getMedias().get(0);
        select(files, 0);
        // A tap adds a cell to the selection, a second tap takes it out again.
        files.getGridView().performItemClick(cell(files, 1), 1, 0);
        // Cell 0 comes from the long press and cell 1 from the tap: 2 selected.
        assertEquals(2, files.getSelectedMediaIndexes().size());
        // A drag from 2 over 1 and back leaves 1, selected before it, selected; the finger is
        // lifted off the grid, and a new long press on 2, once tapped out, selects it again.
        MultiSelectGridView grid = files.getGridView();
        grid.getOnItemLongClickListener().onItemLongClick(grid, cell(files, 2), 2, 0);
        touch(grid, MotionEvent.ACTION_MOVE, cell(files, 1));
        touch(grid, MotionEvent.ACTION_MOVE, cell(files, 2));
        grid.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, -5, -5, 0));
        // Cells 0, 1 and 2: three selected.
        assertEquals(3, files.getSelectedMediaIndexes().size());
        grid.performItemClick(cell(files, 2), 2, 0);
        grid.getOnItemLongClickListener().onItemLongClick(grid, cell(files, 2), 2, 0);
        touch(grid, MotionEvent.ACTION_UP, cell(files, 2));
        // Cell 2 was tapped out (two left) and long pressed again; lifting the finger on it keeps
        // three.
        assertEquals(3, files.getSelectedMediaIndexes().size());
        grid.performItemClick(cell(files, 2), 2, 0);
        files.getGridView().performItemClick(cell(files, 1), 1, 0);
        // Tapping 2 and 1 out leaves only cell 0, the new photo.
        assertEquals(1, files.getSelectedMediaIndexes().size());
        // Here the confirmation's text is not checked.
        confirm(files, R.id.download);
        InternalProvider internal = InternalProvider.getInstance(app);
        // Waits for a device row under the cloud medium's UUID, then compares its file with the
        // JPEG that was added.
        assertTrue(Launch.until(() -> result(internal.getMedia(fromCloud.getUUID())) != null, 20));
        assertArrayEquals(jpeg, Files.readAllBytes(new File(internal.getMediaPath(result(internal.getMedia(fromCloud.getUUID())))).toPath()));
    }

    /**
     * Drains any pending started activity, such as the tutorial, taps the files button and
     * settles, then returns the fragment held in R.id.files_fragment.
     */
    private static ManageMediaFragment filesTab(MainActivity main) throws Exception {
        shadowOf(main).getNextStartedActivity();
        Launch.tap(main.findViewById(R.id.files_button));
        Launch.settle();
        return (ManageMediaFragment) main.getFragmentManager().findFragmentById(R.id.files_fragment);
    }

    /** A long press on the first position, then a drag over the others. */
    private static void select(ManageMediaFragment files, int... positions) throws Exception {
        MultiSelectGridView grid = files.getGridView();
        // getChildAt takes a child index, which equals the position only while position 0 is the
        // first one visible. So this waits for that, and for the last position's child to be a
        // GridItem.
        assertTrue(Launch.until(() -> grid.getFirstVisiblePosition() == 0
                && grid.getChildAt(positions[positions.length - 1]) instanceof ManageMediaFragment.GridItem, 5));
        // The long press selects positions[0] and begins the drag.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(positions[0]), positions[0], 0);
        for (int i = 1; i < positions.length; i++) {
            View cell = grid.getChildAt(positions[i]);
            // Each MOVE lands at the centre of the next cell's bounds, in the grid's coordinates.
            grid.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    cell.getLeft() + cell.getWidth() / 2f, cell.getTop() + cell.getHeight() / 2f, 0));
        }
        View last = grid.getChildAt(positions[positions.length - 1]);
        // The UP, one pixel inside the last cell's top-left corner, ends the drag on that cell.
        grid.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                last.getLeft() + 1, last.getTop() + 1, 0));
        Launch.settle();
        // The number of selected media must equal the number of positions given.
        assertEquals(positions.length, files.getSelectedMediaIndexes().size());
    }

    /**
     * Sends one event of the given action at the centre of the cell.
     */
    private static void touch(MultiSelectGridView grid, int action, View cell) {
        grid.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action,
                cell.getLeft() + cell.getWidth() / 2f, cell.getTop() + cell.getHeight() / 2f, 0));
    }

    /**
     * The child index, which equals the grid position only while position 0 is shown first.
     */
    private static ManageMediaFragment.GridItem cell(ManageMediaFragment files, int position) {
        return (ManageMediaFragment.GridItem) files.getGridView().getChildAt(position);
    }

    private static boolean hasThumbnail(ManageMediaFragment.GridItem cell) {
        // Assumes the image view holds a BitmapDrawable; a cell counts as having its thumbnail
        // once that drawable has a bitmap.
        return ((BitmapDrawable) cell.getImageView().getDrawable()).getBitmap() != null;
    }

    /** Adds to seen what the first cells show now: "1 progress", "0 error", "0 checkmark"... */
    private static Set<String> shown(ManageMediaFragment files, Set<String> seen, int cells) {
        for (int i = 0; i < cells; i++) {
            ManageMediaFragment.GridItem cell = cell(files, i);
            // Progress is recorded only while the done icon is hidden.
            if (cell.getProgressBar().getVisibility() == View.VISIBLE && cell.getDoneIcon().getVisibility() != View.VISIBLE) {
                seen.add(i + " progress");
            }
            if (cell.getDoneIcon().getVisibility() == View.VISIBLE) {
                // The done icon is named by the resource entry its drawable was created from. seen
                // keeps growing over calls, so a state counts if any poll caught it.
                seen.add(i + " " + files.getResources().getResourceEntryName(shadowOf(cell.getDoneIcon().getDrawable()).getCreatedFromResId()));
            }
        }
        return seen;
    }

    /** Taps a bottom-bar button, then the confirmation's action; returns the confirmation's text. */
    private static String confirm(ManageMediaFragment files, int button) throws Exception {
        Launch.tap(files.getActivity().findViewById(button));
        // The dialog the tap just showed; its text is read before its action is tapped.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String text = ((TextView) dialog.findViewById(R.id.text_view)).getText().toString();
        Launch.tap(dialog.findViewById(R.id.action_button));
        return text;
    }

    /** A photo on the device, kept the way a transfer keeps it: the file from the cache, then its row. */
    private static Media devicePhoto(byte[] jpeg) throws Exception {
        InternalProvider internal = InternalProvider.getInstance(RuntimeEnvironment.getApplication());
        Media photo = internal.createMedia();
        photo.setUUID(UUID.randomUUID());
        photo.setFileName(photo.getUUID() + ".jpg");
        // The file name and the thumbnail path both come from the fresh UUID, so each photo gets
        // its own files.
        photo.setThumbnailPath(photo.getFileName());
        photo.setTitle("Lake");
        photo.setTimestamp(new Date());
        Files.write(new File(BublStorage.sharedInstance().getCache().getMediaPath(photo)).toPath(), jpeg);
        // Blocks until the row is stored, so that the grid can list it.
        internal.saveMedia(photo).waitForCompletion();
        return photo;
    }

    private static <T> T result(bolts.Task<T> task) {
        try {
            // Waits for 10 s at most and does not check whether the task finished before its
            // result is read; an interrupt becomes an IllegalStateException.
            task.waitForCompletion(10, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return task.getResult();
    }

    /** A short video as the camera files it: an ftyp box, then media data. */
    private static byte[] mp4() {
        // 4096 bytes: the first 16 are copied from the header array, and the rest stay zero.
        byte[] video = new byte[4096];
        System.arraycopy(new byte[]{0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0}, 0, video, 0, 16);
        return video;
    }

    /** Photos taken on the camera through its OSC commands, in a session of their own. */
    private void capture(int count) throws Exception {
        // The session id is cut out of the JSON answer with a regular expression that replaces the
        // whole body with its first group.
        String session = osc("{\"name\":\"camera.startSession\",\"parameters\":{}}").replaceAll(".*\"sessionId\":\"([^\"]*)\".*", "$1");
        for (int i = 0; i < count; i++) {
            int before = camera.getMediaNames().size();
            osc("{\"name\":\"camera.takePicture\",\"parameters\":{\"sessionId\":\"" + session + "\"}}");
            // Each shot waits, polling every 50 ms, until the camera lists one more file, then
            // waits 300 ms more before the next.
            while (camera.getMediaNames().size() == before) {
                Thread.sleep(50);
            }
            Thread.sleep(300);
        }
        osc("{\"name\":\"camera.closeSession\",\"parameters\":{\"sessionId\":\"" + session + "\"}}");
    }

    private byte[] download(String uri) throws Exception {
        // Fetches a camera file's URI directly from the camera's HTTP address, without the app.
        try (InputStream in = new URL("http://" + camera.getAddress() + uri).openStream()) {
            return in.readAllBytes();
        }
    }

    private String osc(String body) throws Exception {
        // With setDoOutput, HttpURLConnection sends a POST. The raw answer is returned, and a
        // status of 400 or more makes getInputStream throw.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + camera.getAddress() + "/osc/commands/execute").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

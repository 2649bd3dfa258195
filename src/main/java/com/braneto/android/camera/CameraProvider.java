/*
 * Presents a camera reached over HTTP through an OscClientManager as a media storage provider that
 * can list, download, delete and thumbnail camera files, while keeping the camera's name, serial
 * and calibration maps in the provider settings. connect (through connectHint) creates the
 * cameraManager that most other methods dereference, so it must run first. On a serial match,
 * onConnection marks the manager connected, starts state polling, pushes the phone's date and time
 * zone, and offers any downloaded calibration. Calibration moves between a downloaded copy, the
 * settings copy, the camera and the cloud, and CameraCalibration.compareTo decides which copy
 * wins. Media listings are paged with a CameraContinuation that carries the camera's token and
 * type filter.
 */
package com.braneto.android.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.braneto.android.bublcloud.MediaType;
import com.braneto.android.bublcloud.model.BWSStoredCalibration;
import com.braneto.android.calibration.model.CameraCalibration;
import com.braneto.android.scarlet.Osc;
import com.braneto.android.scarlet.OscClient;
import com.braneto.android.scarlet.OscClientManager;
import com.braneto.android.storage.BublProviderDescriptor;
import com.braneto.android.storage.BublStorage;
import com.braneto.android.storage.BublStorageSettings;
import com.braneto.android.storage.CloudProvider;
import com.braneto.android.storage.Media;
import com.braneto.android.storage.MediaList;
import com.braneto.android.storage.Provider;
import com.braneto.android.util.BublUtil;
import com.braneto.android.util.NetworkConnectionMonitor;
import com.crashlytics.android.Crashlytics;
import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.Gson;

import java.security.MessageDigest;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Storage provider for cameras on local network.
 */
public class CameraProvider extends Provider {

    /**
     * Returned by getProviderType and registered in Descriptor.
     */
    public static final int PROVIDER_TYPE = 8;
    /**
     * Its provider name is the fallback used by getProviderName when no camera name is stored.
     */
    public static BublProviderDescriptor Descriptor = new BublProviderDescriptor(CameraProvider.class, "Braneto", PROVIDER_TYPE, null);

    public static final String HOST = "192.168.0.100";
    public static final int PORT = 80;
    
    /**
     * Keys into the settings data map; the value under KeyCameraMacAddress is what connect and
     * isAuthorized compare against the serial reported by the camera.
     */
    public static String KeyCameraName = "cameraName";
    public static String KeyCameraMacAddress = "cameraMacAddress";
    public static String KeyCameraCalibration = "cameraCalibration";
    public static String DownloadedCalibrationKey = "downloadedCameraCalibration";
    /**
     * Holds the getInfo check started by connect; while it is still running, later connect calls
     * get this same task back.
     */
    protected Task connectionTask;
    /**
     * Token source of the state poll started by the latest onConnection(true); disconnect cancels
     * through it.
     */
    protected CancellationTokenSource cancel;
    /**
     * Replaced by connectHint whenever the host or port changes.
     */
    protected OscClientManager cameraManager;

    /**
     * Page size requested by getMediaList.
     */
    private final long entryCount = 25;

    /**
     * Stores the serial and name in the settings created by the superclass constructor.
     */
    public CameraProvider(Context context, String name, String macAddress) {
        super(context);
        setMacAddress(macAddress);
        setName(name);
    }

    /**
     * Restores a provider from saved settings; cameraManager stays null until connectHint runs.
     */
    public CameraProvider(BublStorageSettings settings) {
        super(settings);
    }

    /**
     * Only stops the state poll; it neither clears the manager's connected flag nor notifies the
     * discovery service.
     */
    public void disconnect() {
        if (cancel != null) {
            cancel.cancel();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        disconnect();
        super.finalize();
    }

    /**
     * Keeps the manager's connected flag, the state poll and the discovery service in step; a poll
     * that later faults re-enters this method with false, which marks the manager disconnected and
     * reports the disconnection.
     */
    public void onConnection(boolean connected) {
        cameraManager.setConnected(connected);
        if (connected) {
            // A fresh source for each connection; it is copied into the field only after the other
            // setup steps.
            CancellationTokenSource cancel = new CancellationTokenSource();
            cameraManager.pollState("", cancel.getToken()).continueWith(new Continuation<Osc.State, Object>() {
                @Override
                public Object then(Task<Osc.State> task) {
                    if (task.isFaulted()) {
                        onConnection(false);
                    }
                    return task;
                }
            });

            // Sends the phone's current date, time and time zone so the camera's clock follows the
            // phone.
            Calendar calendar = Calendar.getInstance();
            Osc.Options dateOptions = new Osc.Options();
            dateOptions.setDateTimeZone(calendar);
            cameraManager.setOptions(dateOptions);

            // Null when nothing was downloaded, in which case updateCalibration does nothing;
            // otherwise the manager now reports connected, so a newer downloaded calibration can
            // be written to the camera.
            updateCalibration(getDownloadedCalibration());

            // From here on, disconnect cancels only this latest poll.
            this.cancel = cancel;
            CameraDiscoveryService.sharedInstance(null).notifyConnection(this);
        } else {
            CameraDiscoveryService.sharedInstance(null).notifyDisconnection(this);
        }
    }

    /**
     * Returns the running check if there is one, even when host or port differ. Otherwise it picks
     * the manager for host and port; a manager already connected yields a completed null-result
     * task, and a new check resolves to this provider on a serial match or faults on a mismatch.
     */
    public Task connect(String host, int port) {
        if (connectionTask == null || connectionTask.isCompleted()) {
            connectHint(host, port);
            if (cameraManager.isConnected()) {
                return Task.forResult(null);
            }
            connectionTask = cameraManager.getInfo()
                    .onSuccess(new Continuation<Osc.Info, CameraProvider>() {
                        @Override
                        public CameraProvider then(Task<Osc.Info> task) throws Exception {
                            Osc.Info info = task.getResult();
                            // Accepts either the stored serial or the literal debug serial; a null
                            // reported serial throws, which faults the task just as a mismatch
                            // does.
                            if (info.getSerialNumber().equals(getMacAddress())
                                    || info.getSerialNumber().equals("Braneto-Debug")) {
                                onConnection(true);
                            } else {
                                // onConnection is not called here, so a mismatched camera is never
                                // marked connected or announced.
                                throw new Osc.Error("_cameraProvider.serial", "Serial mismatch");
                            }
                            return CameraProvider.this;
                        }
                    });
        }
        return connectionTask;
    }

    /**
     * Reuses the current manager only when host and port both match; otherwise the old one is
     * dropped, so the next connect queries the new manager.
     */
    public void connectHint(String host, int port) {
        if (cameraManager == null || !cameraManager.getHost().equals(host) || cameraManager.getPort() != port) {
            cameraManager = new OscClientManager(new OscClient(host, port));
        }
    }

    /**
     * Reads the camera's calibration option and, when it is not empty, parses the JSON and turns
     * it into the map form that getCalibration returns.
     */
    protected void retrieveCalibration() {
        List<Osc.OptionName> options = Arrays.asList(Osc.OptionName.BublCalibration);
        cameraManager.getOptions(options).onSuccess(new Continuation<Osc.Response<Osc.Progress, Osc.GetOptionsResults>, Object>() {
            @Override
            public Object then(Task<Osc.Response<Osc.Progress, Osc.GetOptionsResults>> task) throws Exception {
                String calibrationStr = task.getResult().getResults().getOptions().getBublCalibration();
                if (!BublUtil.stringEmpty(calibrationStr)) {
                    Map<String, Object> calibration = CameraCalibration.serializeToMap(CameraCalibration.deserializeFromJsonString(calibrationStr));
                    setCalibration(calibration);
                }
                return null;
            }
        });
    }

    @Override
    public int getProviderType() {
        return PROVIDER_TYPE;
    }

    @Override
    public String getProviderName() {
        // A stored empty name also falls back to the descriptor's name.
        String name = (String)settings.getData(KeyCameraName);
        return BublUtil.stringEmpty(name) ? Descriptor.getProviderName() : name;
    }

    /**
     * True when the manager is connected, or else when the discovery service lists a camera whose
     * serial equals the stored one, so a camera that has only been discovered also counts.
     */
    @Override
    public boolean isAuthorized() {
        boolean connected =  cameraManager != null && cameraManager.isConnected();
        if (!connected) {
            for (CameraDiscoveryService.Camera camera : CameraDiscoveryService.sharedInstance(null).getDiscoveredCameras()) {
                if (camera.getSerial().equals(getMacAddress())) {
                    connected = true;
                    break;
                }
            }
        }
        return connected;
    }

    public OscClientManager getCameraManager() {
        return this.cameraManager;
    }
    
    /**
     * Builds a Media item from a path alone; the title is derived from the last path segment
     * without its extension.
     */
    public Media createMedia(String uri) {
        Media media = createMedia();
        media.setFileName(uri);
        media.setTitle(BublUtil.pathRemoveExtension(BublUtil.pathLeaf(media.getFileName())));
        return media;
    }

    /**
     * Fills a Media item from a camera listing entry and derives a stable UUID from it, so
     * repeated listings of the same file yield the same id, which getMedia relies on.
     */
    public Media createMedia(Osc.ImageEntry mediaEntry) {
        Media media = createMedia();
        media.setFileName(mediaEntry.getUri());
        media.setCameraFileUri(mediaEntry.getUri());
        media.setTitle(BublUtil.pathRemoveExtension(mediaEntry.getName()));
        media.setFileSize(mediaEntry.getSize());
        // An unparseable date is logged rather than thrown, and the entry's date is then not
        // applied; the modified timestamp copies whatever timestamp the item has.
        try {
            media.setTimestamp(mediaEntry.getDate());
        } catch (ParseException ex) {
            Crashlytics.logException(ex);
            ex.printStackTrace();
        }
        media.setModifiedTimestamp(media.getTimestamp());

        // Generate UUID based on title and timestamp
        try {
            // Lowercasing makes titles differing only in case hash alike, and integer division
            // rounds the time down to 10 s; for example title IMG_01 at 1500012345 ms hashes the
            // string img_011500010000.
            String value = media.getTitle().toLowerCase();
            if (media.getTimestamp() != null)
                value += Long.toString((media.getTimestamp().getTime()/10000) * 10000);  // truncated to 10 s resolution

            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] bytes = value.getBytes("UTF-8");
            md.update(bytes, 0, bytes.length);
            byte[] sha1 = md.digest();

            sha1[6] &= 0x0F;  /* clear version        */
            sha1[6] |= (byte)0x40;  /* set to version 4     */
            // With the top two bits set to 10 and the next bit also set, byte 8 always ends up
            // between 0x90 and 0x9F; for example 0xFF becomes 0x0F and then 0x9F.
            sha1[8] &= 0x0F;  /* clear variant        */
            sha1[8] |= (byte)0x90;
            media.setUUID(BublUtil.uuidFromBytes(sha1));
        } catch (Exception e) {
            // Any failure, such as a null title, falls back to a random id that changes from one
            // listing to the next.
            media.setUUID(UUID.randomUUID());
        }

        return media;
    }

    /**
     * Ignores a null map. If the remote copy ranks higher, it is written to a reachable camera and
     * then stored and synced, or otherwise kept as the downloaded copy. If the local copy ranks
     * higher and the cloud account is authorized with internet available, the local copy is
     * uploaded under the camera serial. If both rank equally, nothing happens.
     */
    public void updateCalibration(final Map<String, Object> data) {
        if (data != null) {
            CameraCalibration remoteCalibration = CameraCalibration.deserializeFromMap(data);
            CameraCalibration localCalibration = CameraCalibration.deserializeFromMap(getCalibration());
            int diff = remoteCalibration.compareTo(localCalibration);
            if (diff > 0) { // more trustworthy calibration replacing legacy calibration
                if (isAuthorized() && cameraManager != null) { // connect to camera
                    String serializedString = new Gson().toJson(remoteCalibration);
                    Osc.Options option = new Osc.Options();
                    option.setBublCalibration(serializedString);
                    cameraManager.setOptions(option)
                            .onSuccess(new Continuation<Osc.Response<Osc.Progress, Osc.SetOptionsResults>, Object>() {
                                @Override
                                public Object then(Task<Osc.Response<Osc.Progress, Osc.SetOptionsResults>> task) throws Exception {
                                    // Stores the original map, not the Gson string sent to the
                                    // camera, and only after the camera accepted the option.
                                    setCalibration(data);
                                    getSettings().sync();
                                    return task;
                                }
                            });
                } else {
                    // Otherwise (no camera, or no manager for it yet) it is kept as the downloaded
                    // calibration until the next onConnection.
                    setDownloadedCalibration(data);
                    getSettings().sync();
                }
            } else if (diff < 0) {  //more trustworthy calibration than remote
                if (CloudProvider.getProvider(settings.getContext()).isAuthorized()) {
                    BWSStoredCalibration calibrationRequest = new BWSStoredCalibration(getMacAddress(), getCalibration());
                    if (NetworkConnectionMonitor.isInternetAvailable()) {
                        CloudProvider.getProvider(settings.getContext()).postCalibrationData(calibrationRequest);
                    }
                }
            }
        }
    }


    // Setter / Getter
    public String getName() {
        return (String)settings.getData(KeyCameraName);
    }

    public void setName(String value) {
        settings.setData(KeyCameraName, value);
    }

    public String getMacAddress() {
        return (String)settings.getData(KeyCameraMacAddress);
    }

    public void setMacAddress(String value) {
        settings.setData(KeyCameraMacAddress, value);
    }

    /**
     * Unchecked cast; null when no calibration has been stored.
     */
    public Map<String, Object> getCalibration() {
        return (Map<String, Object>)settings.getData(KeyCameraCalibration);
    }

    public void setCalibration(Map<String, Object> value) {
        settings.setData(KeyCameraCalibration, value);
    }

    public Map<String, Object> getDownloadedCalibration() {
        return (Map<String, Object>)settings.getData(DownloadedCalibrationKey);
    }

    public void setDownloadedCalibration(Map<String, Object> value) {
        settings.setData(DownloadedCalibrationKey, value);
    }

    @Override
    public Task<MediaList<Media>> getMediaList(MediaType type) {
        return getMediaList(null, type);
    }

    /**
     * An opaque page cursor handed to callers through MediaList; passing it back to
     * getMediaList(Object) fetches the next page with the same type filter.
     */
    static class CameraContinuation {
        String token;
        MediaType filter;

        CameraContinuation(String token, MediaType filter) {
            this.token = token;
            this.filter = filter;
        }
    }

    @Override
    public Task<MediaList<Media>> getMediaList(Object continuation) {
        // Any other kind of continuation object makes this cast throw ClassCastException.
        CameraContinuation cont = (CameraContinuation)continuation;
        return getMediaList(cont.token, cont.filter);
    }

    /**
     * PHOTO maps to Images, VIDEO to Videos, and every other type to All; a null token asks for
     * the first page, and a null token in the reply marks the last page because no
     * CameraContinuation is created.
     */
    private Task<MediaList<Media>> getMediaList(String token, final MediaType type) {
        Osc.ListImagesType filter;
        switch (type) {
            case PHOTO:
                filter = Osc.ListImagesType.Images;
                break;

            case VIDEO:
                filter = Osc.ListImagesType.Videos;
                break;

            default:
                filter = Osc.ListImagesType.All;
                break;
        }
        return cameraManager.listImages(entryCount, null, token, false, filter)
                .onSuccess(new Continuation<Osc.Response<Osc.Progress, Osc.ListImagesResults>, MediaList<Media>>() {
                    @Override
                    public MediaList<Media> then(Task<Osc.Response<Osc.Progress, Osc.ListImagesResults>> task) throws Exception {
                        List<Media> out = new ArrayList<Media>();
                        Osc.ListImagesResults listImagesResults = task.getResult().getResults();
                        String cont = listImagesResults.getContinuationToken();
                        CameraContinuation continuation = cont == null
                                ? null
                                : new CameraContinuation(cont, type);
                        ArrayList<Osc.ImageEntry> mediaEntries = listImagesResults.getEntries();
                        for (Osc.ImageEntry mediaEntry : mediaEntries) {
                            out.add(createMedia(mediaEntry));
                        }
                        return new MediaList<Media>(out, continuation);
                    }
                });
    }

    @Override
    public Task<Media> getMedia(final UUID mediaId) {
        // A linear search over every listed item, matched through the deterministic UUIDs from
        // createMedia; if nothing matches, the task succeeds with null.
        return getMediaListAll().onSuccess(new Continuation<List<Media>, Media>() {
            @Override
            public Media then(Task<List<Media>> task) throws Exception {
                for (Media media : task.getResult()) {
                    if (media.getUUID().equals(mediaId)) {
                        return media;
                    }
                }
                return null;
            }
        });
    }

    @Override
    public Task saveMedia(Media media) {
        // The camera is read-only for this provider, so saving always yields a faulted task.
        return Task.forError(new UnsupportedOperationException());
    }

    @Override
    public Task<HttpRequest> getMediaDownloadRequest(Media media, Media.MediaFormat mediaFormat) {
        //Disregard mediaFormat
        return cameraManager.getMedia(media.getFileName());
    }

    @Override
    public Task removeMedia(Media mediaInfo) {
        // The returned task completes with a null result once the delete request finishes, whether
        // it succeeded or failed.
        final TaskCompletionSource deleteTask = new TaskCompletionSource();
        cameraManager.delete(mediaInfo.getFileName())
                .continueWith(new Continuation<Osc.Response<Osc.Progress, Osc.DeleteResults>, Object>() {
                    @Override
                    public Object then(Task<Osc.Response<Osc.Progress, Osc.DeleteResults>> task) throws Exception {
                        deleteTask.setResult(null);
                        return null;
                    }
                });
        return deleteTask.getTask();
    }

    public Task removeAllMedia() {
        return removeAllMedia(null);
    }

    private Task removeAllMedia(String continuationToken) {
        final TaskCompletionSource lastTask = new TaskCompletionSource();

        // Works in pages of 64. Deletes are started without waiting for them to finish, and the
        // next page is requested recursively; the returned task ends with the last page, or
        // faults with the first listing that fails.
        cameraManager.listImages(64L, null, continuationToken, false)
                .continueWith(new Continuation<Osc.Response<Osc.Progress, Osc.ListImagesResults>, Object>() {
                    @Override
                    public Object then(Task<Osc.Response<Osc.Progress, Osc.ListImagesResults>> task) throws Exception {
                        if (task.isFaulted()) {
                            lastTask.setError(task.getError());
                            return null;
                        }
                        ArrayList<Osc.ImageEntry> media = task.getResult().getResults().getEntries();
                        for (Osc.ImageEntry entry : media) {
                            // These deletes are not awaited, and their outcomes do not reach
                            // lastTask.
                            cameraManager.delete(entry.getUri());
                        }
                        if (task.getResult().getResults().getContinuationToken() != null) {
                            return removeAllMedia(task.getResult().getResults().getContinuationToken())
                                    .continueWith(next -> {
                                        if (next.isFaulted()) {
                                            lastTask.setError(next.getError());
                                        } else {
                                            lastTask.setResult(null);
                                        }
                                        return null;
                                    });
                        } else {
                            lastTask.setResult(null);
                            return null;
                        }
                    }
                });
        return lastTask.getTask();
    }

    @Override
    public Task<Bitmap> getThumbnail(final Media media) {
        final TaskCompletionSource completionTask = new TaskCompletionSource();
        // The download runs off the calling thread. The thumbnail is first written to the cache
        // path, then decoded from that file. A failed download, or a failure before it starts,
        // faults the returned task.
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                // The same cache path serves as the download target and as the file decoded
                // afterwards.
                final String path = BublStorage.sharedInstance().getCache().getThumbnailPath(media);
                return cameraManager.getThumbnail(media.getFileName(), path)
                        .continueWith(new Continuation<String, Object>() {
                            @Override
                            public Object then(Task<String> task) throws Exception {
                                if (task.isFaulted()) {
                                    completionTask.setError(task.getError());
                                    return null;
                                }
                                // BitmapFactory returns null for a file it cannot decode, and the
                                // task then succeeds with that null.
                                Bitmap imageBitmap = BitmapFactory.decodeFile(path);
                                completionTask.setResult(imageBitmap);
                                return null;
                            }
                        });
            }
        }).continueWith(task -> {
            // Covers only exceptions thrown inside call itself, such as a failing cache lookup;
            // download failures are handled by the inner continuation.
            if (task.isFaulted()) {
                completionTask.setError(task.getError());
            }
            return null;
        });
        return completionTask.getTask();
    }
}

package com.braneto.android.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import bolts.CancellationToken;
import bolts.Task;

import com.braneto.android.bublcloud.BWS;
import com.braneto.android.bublcloud.BublCloudAPI;
import com.braneto.android.bublcloud.BublCloudContinuation;
import com.braneto.android.bublcloud.ExperiencePage;
import com.braneto.android.bublcloud.MediaType;
import com.braneto.android.bublcloud.NetworkErrorException;
import com.braneto.android.bublcloud.PagingHelperKt;
import com.braneto.android.bublcloud.RegionManager;
import com.braneto.android.bublcloud.Status;
import com.braneto.android.bublcloud.UnconfirmedException;
import com.braneto.android.bublcloud.model.BWSStoredCalibration;
import com.braneto.android.bublcloud.model.BWSUserProfile;
import com.braneto.android.bublcloud.model.LoginResponse;
import com.braneto.android.bublcloud.model.MediaRequest;
import com.braneto.android.bublcloud.model.MediaResponse;
import com.braneto.android.calibration.manager.CalibrationStatusManager;
import com.braneto.android.camera.CameraProvider;
import com.braneto.android.util.BublUtil;
import com.braneto.android.util.Preferences;
import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.Gson;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kotlin.Unit;

/**
 * The signed-in user's cloud account and media library. The protocol is listed at the top of
 * BublCloudAPI. The token from login is kept in this provider's settings and sent as
 * "Authorization: JWT <token>". A local media that is uploaded keeps its local UUID: the server's
 * uuid for it is kept in a map (local UUID to cloud UUID) in Preferences, and cloud media listed
 * from the server carry the local UUID when they have one.
 */
public class CloudProvider extends Provider {
    public static final int PROVIDER_TYPE = 2;
    public static BublProviderDescriptor Descriptor = new BublProviderDescriptor(CloudProvider.class, "Cloud", PROVIDER_TYPE, null);

    protected static final String KeyToken = "token";
    protected static final String KeyUserProfile = "userProfile";
    protected static final String KeyCloudUUIDs = "cloudMediaUUIDs";

    private static final String MEDIA = "api/v1/media";
    private static final String CALIBRATIONS = "api/v1/calibrations";
    private static final long CalibrationPollInterval = 3000;

    private final BublCloudAPI api;
    private CalibrationStatusManager calibrationStatusManager;

    public CloudProvider(Context context) {
        super(context);
        api = new BublCloudAPI(settings.getContext());
    }

    public CloudProvider(BublStorageSettings settings) {
        super(settings);
        api = new BublCloudAPI(settings.getContext());
    }

    /**
     * Returns the registered CloudProvider, creating and registering one if none exists.
     */
    public static CloudProvider getProvider(Context context) {
        CloudProvider provider = (CloudProvider) BublStorage.sharedInstance(context).getProvider(PROVIDER_TYPE);
        if (provider == null) {
            provider = new CloudProvider(context);
            BublStorage.sharedInstance(context).addProvider(provider);
        }
        return provider;
    }

    public static BublProviderDescriptor getDescriptor() {
        return Descriptor;
    }

    @Override
    public int getProviderType() {
        return PROVIDER_TYPE;
    }

    @Override
    public String getProviderName() {
        return Descriptor.getProviderName();
    }

    // Account

    protected String getToken() {
        return (String) settings.getData(KeyToken);
    }

    @Override
    public boolean isAuthorized() {
        return getToken() != null;
    }

    /**
     * Signs in, then reads the profile, and keeps both. Faults with UnconfirmedException when the
     * server's errors name the account as unconfirmed.
     */
    public Task<Unit> login(final String email, final String password) {
        final Map<String, Object> credentials = new HashMap<>();
        credentials.put("email", email);
        credentials.put("password", password);
        return RegionManager.getBublCloudUrl(settings.getContext()).onSuccess(task -> {
            // The body is read whatever the status, since the errors come with a 4xx answer.
            HttpRequest request = HttpRequest.post(task.getResult() + "/api/v1/auth/login")
                    .contentType(HttpRequest.CONTENT_TYPE_JSON)
                    .send(new Gson().toJson(credentials));
            LoginResponse response = new Gson().fromJson(request.body(), LoginResponse.class);
            if (response != null && response.errors != null) {
                for (Map<String, String> error : response.errors) {
                    if ("unconfirmed".equals(error.get("code"))) {
                        throw new UnconfirmedException();
                    }
                }
            }
            if (!request.ok() || response == null || response.token == null) {
                throw new NetworkErrorException(request.message(), request.code());
            }
            return response.token;
        }, Task.BACKGROUND_EXECUTOR).onSuccessTask(task -> keepSignIn(task.getResult()));
    }

    /**
     * Reads the profile with a new token, then keeps both: the user is signed in.
     */
    protected Task<Unit> keepSignIn(final String token) {
        return api.request("GET", "api/v1/users/me", token, null, BWSUserProfile.class).onSuccess(profileTask -> {
            settings.setData(KeyToken, token);
            settings.setData(KeyUserProfile, new Gson().toJson(profileTask.getResult()));
            settings.sync();
            return Unit.INSTANCE;
        });
    }

    /**
     * Creates the account; the new account is signed in (its email is not confirmed yet).
     */
    public Task<Unit> register(String email, String password, boolean subscribe, String language) {
        Map<String, Object> body = new HashMap<>();
        body.put("email", email);
        body.put("password", password);
        body.put("subscribe", subscribe);
        body.put("language", language);
        return api.request("POST", "api/v1/users", null, body, LoginResponse.class).onSuccessTask(task -> keepSignIn(task.getResult().token));
    }

    public void logout() {
        settings.deleteData(KeyToken);
        settings.deleteData(KeyUserProfile);
        settings.sync();
    }

    /**
     * The profile read at login; null when signed out.
     */
    public BWSUserProfile getUserProfile() {
        return new Gson().fromJson((String) settings.getData(KeyUserProfile), BWSUserProfile.class);
    }

    // Local UUID to cloud UUID

    protected Map<UUID, UUID> getCloudUUIDs() {
        return Preferences.getMap(settings.getContext(), KeyCloudUUIDs);
    }

    /**
     * True for this provider's own media and for local media that was saved to the cloud.
     */
    public boolean hasMedia(Media media) {
        return media.getProvider() == this || getCloudUUIDs().containsKey(media.getUUID());
    }

    /**
     * The cloud uuid saved for this media's local UUID, or null.
     */
    public String getCloudUuidString(Media media) {
        UUID cloudUUID = getCloudUUIDs().get(media.getUUID());
        return cloudUUID != null ? cloudUUID.toString() : null;
    }

    protected String cloudUuid(UUID uuid) {
        UUID cloudUUID = getCloudUUIDs().get(uuid);
        return (cloudUUID != null ? cloudUUID : uuid).toString();
    }

    protected void forgetCloudUUIDs(Collection<Media> medias) {
        // The map is read, changed and written whole: one transfer at a time, or an entry is lost.
        synchronized (CloudProvider.class) {
            Map<UUID, UUID> cloudUUIDs = getCloudUUIDs();
            for (Media media : medias) {
                cloudUUIDs.remove(media.getUUID());
            }
            Preferences.saveMap(settings.getContext(), KeyCloudUUIDs, cloudUUIDs);
        }
    }

    protected Media createCloudMedia(BWS.CloudMedia cloudMedia, UUID uuid) {
        Media media = ExperiencesProvider.createExperienceMedia(this, cloudMedia);
        media.setUUID(uuid);
        media.setStatus(cloudMedia.status);
        // Previews and downloads of processed media are equirect.
        media.setEquirect(true);
        return media;
    }

    // Media library

    @Override
    public Task<MediaList<Media>> getMediaList(MediaType mediaType) {
        return getMediaList(new BublCloudContinuation(new ExperiencePage(), mediaType, Status.ALL));
    }

    @Override
    public Task<MediaList<Media>> getMediaList(Object continuation) {
        final BublCloudContinuation cont = (BublCloudContinuation) continuation;
        return PagingHelperKt.getNextPage(api, cont, MEDIA, getToken(), BWS.CloudMedia[].class).onSuccess(task -> {
            Map<UUID, UUID> localUUIDs = new HashMap<>();
            for (Map.Entry<UUID, UUID> entry : getCloudUUIDs().entrySet()) {
                localUUIDs.put(entry.getValue(), entry.getKey());
            }
            List<Media> medias = new ArrayList<>();
            for (BWS.CloudMedia cloudMedia : task.getResult()) {
                UUID cloudUUID = UUID.fromString(cloudMedia.uuid);
                medias.add(createCloudMedia(cloudMedia, BublUtil.coalesce(localUUIDs.get(cloudUUID), cloudUUID)));
            }
            String link = cont.getNextPage().getLink();
            // The continuation is handed on only while a next page exists; null ends paging.
            return new MediaList<>(medias, link != null && !link.isEmpty() ? cont : null);
        });
    }

    @Override
    public Task<Media> getMedia(final UUID uuid) {
        return PagingHelperKt.getCloudMedia(api, UUID.fromString(cloudUuid(uuid)), MEDIA, getToken())
                .onSuccess(task -> createCloudMedia(task.getResult(), uuid));
    }

    /**
     * The cloud's current record of a media (its status included), looked up by its UUID.
     */
    public Task<Media> getMediaFromCloud(Media media) {
        return getMedia(media.getUUID());
    }

    /**
     * Creates the cloud record of a media, or updates its title and description when it has one.
     * The media keeps its UUID and gets the share URL.
     */
    @Override
    public Task<Media> saveMedia(final Media media) {
        final boolean exists = hasMedia(media);
        Task<MediaResponse> task = exists
                ? api.request("PUT", MEDIA + "/" + cloudUuid(media.getUUID()), getToken(), new MediaRequest(media), MediaResponse.class)
                : api.request("POST", MEDIA, getToken(), new MediaRequest(media), MediaResponse.class);
        return task.onSuccess(responseTask -> {
            MediaResponse response = responseTask.getResult();
            if (!exists) {
                synchronized (CloudProvider.class) {
                    Map<UUID, UUID> cloudUUIDs = getCloudUUIDs();
                    cloudUUIDs.put(media.getUUID(), UUID.fromString(response.uuid));
                    Preferences.saveMap(settings.getContext(), KeyCloudUUIDs, cloudUUIDs);
                }
            }
            media.setShareUrl(response.shareUrl);
            return media;
        });
    }

    @Override
    public Task<BWS.Calibration.UploadForm> getMediaUploadForm(Media media) {
        return api.request("GET", MEDIA + "/" + cloudUuid(media.getUUID()) + "/upload_form", getToken(), null, BWS.Calibration.UploadForm.class);
    }

    @Override
    public Task<Unit> finalizeUploadedMedia(Media media) {
        Map<String, Object> body = new HashMap<>();
        body.put("url", media.getUploadUrlString());
        return api.<Unit>request("POST", MEDIA + "/" + cloudUuid(media.getUUID()) + "/finalize", getToken(), body, null);
    }

    @Override
    public Task<HttpRequest> getMediaDownloadRequest(final Media media, final Media.MediaFormat format) {
        return PagingHelperKt.getCloudMedia(api, UUID.fromString(cloudUuid(media.getUUID())), MEDIA, getToken()).onSuccess(task -> {
            BWS.MediaInfo info = task.getResult().media;
            BWS.MediaInfo.ObjectInfo multiplex = info.multiplex != null ? BublUtil.collectionFirst(info.multiplex) : null;
            BWS.MediaInfo.ObjectInfo equirect = info.getOptimalEquirect(media);
            // Equirect when asked for or when there is no multiplex, as ExperiencesProvider does.
            boolean isEquirect = equirect != null && (format == Media.MediaFormat.Equirect || multiplex == null);
            media.setEquirect(isEquirect);
            return HttpRequest.get((isEquirect ? equirect : multiplex).url);
        }, Task.BACKGROUND_EXECUTOR);
    }

    @Override
    public Task<Object> removeMedia(final Media media) {
        return api.<Unit>request("DELETE", MEDIA + "/" + cloudUuid(media.getUUID()), getToken(), null, null).onSuccess(task -> {
            forgetCloudUUIDs(Collections.singletonList(media));
            return null;
        });
    }

    /**
     * One batch call for all of them.
     */
    @Override
    public Task<Object> removeMedias(final Collection<Media> medias) {
        List<String> uuids = new ArrayList<>();
        for (Media media : medias) {
            uuids.add(cloudUuid(media.getUUID()));
        }
        Map<String, Object> body = new HashMap<>();
        body.put("uuids", uuids);
        return api.<Unit>request("POST", MEDIA + "/batch_delete", getToken(), body, null).onSuccess(task -> {
            forgetCloudUUIDs(medias);
            return null;
        });
    }

    @Override
    public Task<Bitmap> getThumbnail(final Media media) {
        // The thumbnail path is the last preview's URL; media without previews have none.
        if (BublUtil.stringEmpty(media.getThumbnailPath())) {
            return Task.forError(new IllegalArgumentException());
        }
        return Task.callInBackground(() -> BitmapFactory.decodeStream((InputStream) new URL(media.getThumbnailPath()).getContent()));
    }

    public Task<Unit> reportMedia(Media media) {
        return api.<Unit>request("POST", "api/v1/experiences/" + media.getUUID() + "/report", getToken(), null, null);
    }

    // Calibration

    public CalibrationStatusManager getCalibrationStatusManager() {
        if (calibrationStatusManager == null) {
            calibrationStatusManager = new CalibrationStatusManager(settings.getContext());
        }
        return calibrationStatusManager;
    }

    public Task<BWS.Calibration.UploadForm> getCalibrationUploadForm() {
        return api.request("GET", CALIBRATIONS + "/upload_form", getToken(), null, BWS.Calibration.UploadForm.class);
    }

    /**
     * Starts a calibration on the server; the result is the request's id.
     */
    public Task<String> postCalibration(BWS.Calibration.Request request) {
        return api.request("POST", CALIBRATIONS, getToken(), request, BWS.Calibration.Response.class)
                .onSuccess(task -> task.getResult().id);
    }

    /**
     * Polls the calibration until it has a calibration (the result) or errors (a fault whose
     * message is the first error's description).
     */
    public Task<BWS.Calibration.Response> getCalibrationStatus(final String id, final CancellationToken cancellationToken) {
        return api.request("GET", CALIBRATIONS + "/" + id, getToken(), null, BWS.Calibration.Response.class).onSuccessTask(task -> {
            BWS.Calibration.Response response = task.getResult();
            if (response.errors != null && !response.errors.isEmpty()) {
                return Task.forError(new Exception(response.errors.get(0).localizedErrorDescription(settings.getContext())));
            } else if (response.calibration != null) {
                return Task.forResult(response);
            }
            return Task.delay(CalibrationPollInterval, cancellationToken).onSuccessTask(delayTask -> getCalibrationStatus(id, cancellationToken));
        });
    }

    /**
     * Puts an accepted calibration on the camera whose MAC address it was made for (colons and
     * case ignored) and keeps it in the cloud.
     */
    public Task updateCalibration(BWS.Calibration.Response response) {
        String calibrationMac = response.mac_address.replace(":", "");
        for (Provider provider : BublStorage.sharedInstance().providersForType(CameraProvider.PROVIDER_TYPE)) {
            CameraProvider cameraProvider = (CameraProvider) provider;
            if (cameraProvider.getMacAddress().replace(":", "").equalsIgnoreCase(calibrationMac)) {
                cameraProvider.updateCalibration(response.calibration);
            }
        }
        return postCalibrationData(new BWSStoredCalibration(response.mac_address, response.calibration));
    }

    /**
     * Keeps a camera's calibration in the cloud.
     */
    public Task postCalibrationData(BWSStoredCalibration calibration) {
        return api.<Unit>request("POST", "api/v1/stored_calibrations", getToken(), calibration, null);
    }
}

/*
 * Presents cloud-hosted experiences from the ExperiencesAPI as read-only Media by converting each
 * BWS.CloudMedia into a Media. Single fetches and list pages set each item's equirect flag from a
 * per-UUID map kept in the storage settings, and true is passed as the fallback when a UUID has no
 * entry. That map is written only by getMediaDownloadRequest, which picks an equirect or multiplex
 * URL, records the choice and syncs the settings, so later listings report the format that was
 * last downloaded. Saving and removal always return failed tasks.
 */
package com.braneto.android.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import bolts.Task;

import com.braneto.android.bublcloud.BWS;
import com.braneto.android.bublcloud.BublCloudContinuation;
import com.braneto.android.bublcloud.ExperiencesAPI;
import com.braneto.android.bublcloud.MediaType;
import com.braneto.android.calibration.parser.BublExifReader;
import com.braneto.android.util.BublUtil;
import com.github.kevinsawicki.http.HttpRequest;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ExperiencesProvider extends Provider {
    public final static int ProviderType = 6;
    public static BublProviderDescriptor Descriptor = new BublProviderDescriptor(
            ExperiencesProvider.class,
            "Experiences",
            ProviderType, null);
    /**
     * Key for {@link BublStorageSettings#getData(String)}. Value is gonna be {@code Map<UUID : Boolean>}
     */
    protected final String bwsExperienceEquirectDataKey = "bwsExperienceEquirectData";
    protected final String bwsExperienceInvertedDataKey = "bwsExperienceInvertedData";
    /**
     * Created in the constructor and used for every cloud fetch, both single and paged.
     */
    private ExperiencesAPI api;

    public ExperiencesProvider(Context context) {
        super(context);
        api = new ExperiencesAPI(context);
    }

    /**
     * Static so any provider can be attached as the owner; experience.author and
     * experience.previews are dereferenced without null checks, and uuid must be a valid UUID
     * string or fromString throws.
     */
    public static Media createExperienceMedia(Provider provider, BWS.CloudMedia experience) {
        Media media = new Media(provider);
        media.setTitle(experience.title);
        media.setDesc(experience.description);
        media.setMediaType(experience.isPhoto() ? Media.TypePhoto : Media.TypeVideo);

        // The file name is the UUID plus the extension, for example a photo becomes "<uuid>.jpg".
        String extension = experience.isPhoto() ? "jpg" : "mp4";
        media.setFileName(BublUtil.pathAddExtension(experience.uuid, extension));
        Number createdAt = experience.created_at;
        // created_at is preferred and created is the fallback; either is in seconds, so 1500000000
        // becomes 1500000000000 ms for Date.
        if (createdAt == null) {
            createdAt = experience.created;
        }
        media.setTimestamp(new Date(createdAt.longValue() * 1000L));
        media.setUUID(UUID.fromString(experience.uuid));
        media.setShareUrl(experience.url);
        media.setAuthorName(experience.author.name);
        media.setAuthorImageURL(experience.author.image_url);
        // Each preview overwrites the previous one, so the last preview's URL wins; with no
        // previews the thumbnail path is never set.
        for (BWS.MediaInfo.ObjectInfo preview : experience.previews) {
            media.setThumbnailPath(preview.url);
        }
        return media;
    }

    @Override
    public int getProviderType() {
        return ProviderType;
    }

    @Override
    public String getProviderName() {
        return Descriptor.getProviderName();
    }

    /**
     * @return Map<UUID,Boolean> of equirect info for each ExperiencesProvider media, persistent throughout app runs.
     */
    @SuppressWarnings({"unchecked"})
    public Map<UUID, Boolean> bwsExperienceEquirectData() {
        // On first use an empty map is stored and synced so later calls find it and puts from
        // getMediaDownloadRequest persist across runs.
        Map<UUID, Boolean> storedBwsExperienceData = (Map<UUID, Boolean>) settings.getData(bwsExperienceEquirectDataKey);
        if (storedBwsExperienceData == null) {
            storedBwsExperienceData = new HashMap<>();
            settings.setData(bwsExperienceEquirectDataKey, storedBwsExperienceData);
            settings.sync();
        }

        return storedBwsExperienceData;
    }

    @Override
    public Task<Media> getMedia(final UUID uuid) {
        return api.getExperience(uuid).continueWithTask(task -> {
            // Faulted or empty results are returned as a failed task carrying the original error.
            if (task.isFaulted() || task.getResult() == null) {
                task.getError().printStackTrace();
                return Task.forError(task.getError());
            } else {
                Media media = createExperienceMedia(ExperiencesProvider.this, task.getResult());
                media.setEquirect( BublUtil.coalesce(bwsExperienceEquirectData().get(media.getUUID()), true) );
                return Task.forResult(media);
            }
        });
    }

    /**
     * onSuccess skips the transform when the API task fails and passes the fault on.
     */
    @Override
    public Task<MediaList<Media>> getMediaList(MediaType type) {
        return api.getExperienceList(type).onSuccess(task -> transformMediaList(task.getResult()));
    }

    @Override
    public Task<MediaList<Media>> getMediaList(Object continuation) {
        // The opaque continuation must be a BublCloudContinuation obtained from an earlier page,
        // or the cast throws.
        return api.getExperienceList((BublCloudContinuation) continuation).onSuccess(task -> transformMediaList(task.getResult()));
    }

    protected MediaList<Media> transformMediaList(MediaList<BWS.CloudMedia> bwsMediaList) {
        List<Media> mediaList = new ArrayList<>();
        for (BWS.CloudMedia experience : bwsMediaList.getMedia()) {
            // Experiences that are not ready are dropped, but the page's continuation is kept so
            // paging still advances.
            if (experience.isReady()) {
                Media media = createExperienceMedia(this, experience);
                mediaList.add(media);
                media.setEquirect( BublUtil.coalesce(bwsExperienceEquirectData().get(media.getUUID()), true) );
            }
        }
        // One sync after the loop persists the map in case bwsExperienceEquirectData had to create
        // it.
        getSettings().sync();
        return new MediaList<>(mediaList, bwsMediaList.getContinuation());
    }

    @Override
    public Task saveMedia(Media media) {
        return Task.forError(new UnsupportedOperationException());
    }

    @Override
    public Task<HttpRequest> getMediaDownloadRequest(final Media media, Media.MediaFormat formatPriority) {
        // Runs on the background executor because it builds URLs, parses EXIF data and syncs
        // settings.
        return api.getExperience(media.uuid).onSuccessTask(task -> {
            BWS.MediaInfo info = task.getResult().media;

            BWS.MediaInfo.ObjectInfo multiplex = info.multiplex != null ? BublUtil.collectionFirst(info.multiplex) : null;
            BWS.MediaInfo.ObjectInfo equirect = info.getOptimalEquirect(media);
            URL url = null;
            // Equirect wins when requested or when there is no multiplex; for example, with both
            // present and a non-Equirect priority the multiplex URL is used and equirect becomes
            // false. With neither present url stays null.
            if (equirect != null && (formatPriority == Media.MediaFormat.Equirect || multiplex == null)) {
                url = new URL(equirect.url);
                media.setEquirect(true);
            } else if (multiplex != null) {
                url = new URL(multiplex.url);
                media.setEquirect(false);
            }
            BublExifReader.parseFromCloudMedia(media.uuid, task.getResult());

            // Recording the chosen format makes getMedia and later list pages report it for this
            // UUID.
            bwsExperienceEquirectData().put(media.getUUID(), media.isEquirect());
            settings.sync();

            return Task.forResult(HttpRequest.get(url));
        }, Task.BACKGROUND_EXECUTOR);
    }

    @Override
    public Task removeMedia(Media media) {
        return Task.forError(new UnsupportedOperationException());
    }

    @Override
    public Task removeMedias(Collection<Media> media) {
        return Task.forError(new UnsupportedOperationException());
    }

    @Override
    public Task<Bitmap> getThumbnail(Media media) {
        // An empty thumbnail path fails at once without starting a background task.
        if (BublUtil.stringEmpty(media.getThumbnailPath())) {
            return Task.forError(new IllegalArgumentException());
        }
        return Task.callInBackground(() -> {
            // The stream is fetched on a background thread, and decodeStream yields null if the
            // bytes are not a bitmap.
            InputStream in = (InputStream) new URL(media.getThumbnailPath()).getContent();
            return BitmapFactory.decodeStream(in);
        });
    }
}

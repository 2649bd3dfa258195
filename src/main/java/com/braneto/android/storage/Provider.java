/*
 * Defines the base for media storage backends. Subclasses supply type, name, listing, fetch, save,
 * remove and thumbnails as bolts Tasks. Upload and download operations default to tasks failed
 * with UnsupportedOperationException. Shared helpers add cancellation checks to list calls, follow
 * continuation tokens to gather every page, and remove many media concurrently.
 */
package com.braneto.android.storage;

import android.content.Context;
import android.graphics.Bitmap;

import bolts.CancellationToken;
import bolts.Task;

import com.braneto.android.bublcloud.BWS;
import com.braneto.android.bublcloud.MediaType;
import com.github.kevinsawicki.http.HttpRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import kotlin.Unit;

public abstract class Provider {
    protected BublStorageSettings settings;

    /**
     * The abstract getProviderType is called during construction, before subclass fields are
     * initialized, so overrides must not read instance state.
     */
    public Provider(Context context) {
        settings = new BublStorageSettings(context);
        settings.setProviderType(getProviderType());
    }

    /**
     * The given settings keep whatever provider type they already hold.
     */
    public Provider(BublStorageSettings settings) {
        super();
        this.settings = settings;
    }

    public void delete() {
        getSettings().delete();
    }

    public abstract int getProviderType();

    public abstract String getProviderName();

    public abstract Task<MediaList<Media>> getMediaList(Object nextPageToken);

    public BublStorageSettings getSettings() {
        return settings;
    }

    /**
     * Defaults to true; backends that need authorization override it.
     */
    public boolean isAuthorized() {
        return true;
    }

    public Media createMedia() {
        return new Media(this);
    }

    public abstract Task<Media> saveMedia(Media media);

    public abstract Task<Object> removeMedia(Media media);

    public Task<HttpRequest> getMediaDownloadRequest(Media media, Media.MediaFormat type){
        return Task.forError(new UnsupportedOperationException());
    }

    public Task<Unit> finalizeUploadedMedia(Media media) {
        return Task.forError(new UnsupportedOperationException());
    }

    public abstract Task<Media> getMedia(UUID uuid);

    public Task<BWS.Calibration.UploadForm> getMediaUploadForm(Media media) {
        return Task.forError(new UnsupportedOperationException());
    }

    /**
     * Cancellation is checked once, after the list succeeds. If it was requested, the thrown
     * CancellationException makes the returned task cancelled, but the fetch itself has already
     * run.
     */
    public Task<MediaList<Media>> getMediaList(final Object nextPageToken, final CancellationToken ct) {
        if ( ct == null ) {
            return getMediaList(nextPageToken);
        } else {
            return getMediaList(nextPageToken).onSuccess(task -> {
                ct.throwIfCancellationRequested();
                return task.getResult();
            });
        }
    }

    public abstract Task<Bitmap> getThumbnail(Media media);

    public abstract Task<MediaList<Media>> getMediaList(MediaType mediaType);

    public Task<MediaList<Media>> getMediaList(MediaType mediaType, final CancellationToken ct) {
        if ( ct == null ) {
            return getMediaList(mediaType);
        } else {
            return getMediaList(mediaType).onSuccess(task -> {
                ct.throwIfCancellationRequested();
                return task.getResult();
            });
        }
    }

    /**
     * Each step fetches the next page by its token, puts the media gathered so far ahead of that
     * page's media, and recurses until the continuation is null. For example, pages of 50, 50 and
     * 20 give 120 items after two further fetches.
     */
    private Task<List<Media>> _getMediaListAll(MediaList medias) {
        return medias.getContinuation() != null
                ? getMediaList(medias.getContinuation())
                .onSuccessTask(task -> {
                    MediaList newMedias = task.getResult();
                    List<Media> list = new ArrayList<>(medias.getMedia());
                    for ( Object media : newMedias.getMedia()) {
                        list.add((Media)media);
                    }
                    newMedias.setMedia(list);
                    return _getMediaListAll(newMedias);
                })
                : Task.forResult(medias.getMedia());
    }

    public Task<List<Media>> getMediaListAll() {
        // The first page comes from the MediaType.ALL listing; later pages use the token overload.
        return getMediaList().onSuccessTask(task -> _getMediaListAll(task.getResult()));
    }

    public Task<MediaList<Media>> getMediaList() { return getMediaList(MediaType.ALL); }

    /**
     * All removals start at once. The returned task completes after every one finishes, faults if
     * any fails, and completes at once for an empty collection.
     */
    public Task removeMedias(Collection<Media> list) {
        ArrayList<Task<Object>> tasks = new ArrayList<Task<Object>>();
        for (Media m : list) {
            tasks.add(removeMedia(m));
        }
        return Task.whenAll(tasks);
    }
}

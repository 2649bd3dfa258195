/*
 * Provider backed by the BublDatabase held in database, which is not assigned here and must be set
 * before any call. Each operation runs its database work inside Task.callInBackground, or in a
 * continuation of such a task, and returns a Bolts Task.
 */
package com.braneto.android.storage;

import android.content.Context;

import bolts.Task;

import com.braneto.android.bublcloud.MediaType;
import com.braneto.android.util.BublUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

public abstract class DatabaseProvider extends Provider {

    protected BublDatabase database;

    public DatabaseProvider(final Context context) {
        super(context);
    }

    public Task<List<Media>> getMediaListDatabase(final MediaType mediaType) {
        return Task.callInBackground(() -> {
            List<Media> mediaList = database.queryMedia();
            // ALL keeps every item; PHOTO or VIDEO keeps only the matching type, so media of any
            // other type appear only under ALL.
            Collection<Media> filtered = BublUtil.collectionFilter(mediaList, o -> {
                Media media = (Media) o;
                if (mediaType == MediaType.ALL) return true;
                if (media.getMediaType() == Media.TypePhoto) return mediaType == MediaType.PHOTO;
                if (media.getMediaType() == Media.TypeVideo) return mediaType == MediaType.VIDEO;
                return false;
            });

            return new ArrayList<>(filtered);
        });
    }

    @Override
    public Task<Media> getMedia(final UUID uuid) {

        return Task.callInBackground(() -> {
            Media media = database.queryMedia(uuid);
            // Turning a missing row into an exception faults the task, which saveMedia reads as
            // "not yet stored".
            if (media == null) throw new Exception("Media not found Exception");
            return media;
        });
    }

    @Override
    public Task<Media> saveMedia(final Media media) {
        // Acts as an upsert: any failure of the lookup, not only a missing row, leads to an
        // insert, and otherwise the existing row is updated.
        return this.getMedia(media.uuid).<Media>continueWith(task -> {
            if (task.isFaulted()) {
                database.insertMedia(media);
            }
            else {
                database.updateMedia(media);
            }
            return media;
        });
    }
    @Override
    public Task removeMedia(final Media media) {
        return Task.callInBackground(() -> {
            database.deleteMedia(media);
            return null;
        });
    }
    @Override
    public Task removeMedias(final Collection<Media> medias) {
        // Deletes one at a time in a single background task; an exception stops the loop and
        // leaves later items in place.
        return Task.callInBackground(() -> {
            for (final Media media : medias) {
                database.deleteMedia(media);
            }
            return null;
        });
    }
}

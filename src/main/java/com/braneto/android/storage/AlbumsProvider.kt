/*
 * Read-only provider for one cloud album whose uuid is fixed at construction, loading it page by
 * page through AlbumsAPI. Both getMediaList overloads store the fetched album in album and return
 * its media list. getMedia fetches a single item as an experience and wraps it with
 * ExperiencesProvider.createExperienceMedia. Thumbnails are downloaded from each media's
 * thumbnailPath on a background thread, while save and remove always return failed Tasks.
 */
package com.braneto.android.storage

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import bolts.Task
import com.braneto.android.R
import com.braneto.android.bublcloud.AlbumsAPI
import com.braneto.android.bublcloud.BWS
import com.braneto.android.bublcloud.BublCloudContinuation
import com.braneto.android.bublcloud.MediaType
import com.braneto.android.util.BublUtil
import java.io.InputStream
import java.net.URL
import java.util.UUID

class AlbumsProvider(context: Context, val uuid: UUID): Provider(context) {

    companion object {
        @JvmStatic
        var PROVIDER_TYPE = 17
            private set
        @JvmStatic
        var Descriptor = BublProviderDescriptor(AlbumsProvider::class.java, Build.MODEL, PROVIDER_TYPE, null)
    }

    /**
     * Holds the album from the latest successful getMediaList call, continuation pages included,
     * so it reflects only the last page fetched; it stays null until then.
     */
    var album: BWS.Album? = null
    val api: AlbumsAPI = AlbumsAPI(context)

    override fun getMediaList(typeFilter: MediaType): Task<MediaList<Media>> {
        return api.getAlbum(uuid, typeFilter).onSuccess { task ->
            album = task.result
            album?.mediaList
        }
    }

    override fun getMediaList(continuation: Any): Task<MediaList<Media>> {
        // The continuation must be a BublCloudContinuation; any other type makes this cast throw
        // ClassCastException from the call itself rather than faulting the returned Task.
        return api.getAlbum(uuid, continuation as BublCloudContinuation).onSuccess { task ->
            album = task.result
            album?.mediaList
        }
    }

    override fun getProviderType(): Int = PROVIDER_TYPE

    override fun getProviderName(): String = settings.context.getString(R.string.bubl_album)

    /**
     * The parameter uuid shadows the album's uuid property, so the lookup uses the requested
     * media's id.
     */
    override fun getMedia(uuid: UUID): Task<Media> {
        return api.getExperience(uuid).onSuccess { task ->
            val cloudMedia = task.result
            ExperiencesProvider.createExperienceMedia(this, cloudMedia)
        }
    }

    override fun removeMedia(media: Media): Task<Any> {
        return Task.forError(Exception("Not implemented"))
    }

    override fun saveMedia(media: Media): Task<Media> {
        return Task.forError(Exception("Not implemented"))
    }

    override fun getThumbnail(media: Media): Task<Bitmap> {
        return if(!BublUtil.stringEmpty(media.thumbnailPath)) {
            // The URL's content is decoded off the calling thread, so exceptions from opening or
            // reading it fault the returned Task.
            Task.callInBackground {
                BitmapFactory.decodeStream(URL(media.thumbnailPath).content as InputStream)
            }
        } else {
            // An empty thumbnail path gives a faulted Task with IllegalArgumentException without
            // attempting any download.
            Task.forError(IllegalArgumentException())
        }
    }

    override fun removeMedias(medias: Collection<Media>): Task<Any> {
        return Task.forError(Exception("Not implemented"))
    }
}

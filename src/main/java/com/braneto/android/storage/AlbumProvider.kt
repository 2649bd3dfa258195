/*
 * Serves the media of one cloud album through the ExperiencesProvider interface, fetching the
 * album with AlbumsAPI and returning its media list. getProvider reuses the instance that
 * BublStorage has registered under PROVIDER_TYPE, or creates and registers a new one. The album is
 * chosen by the mutable uuid, which must be set before either list method runs because both assert
 * it is non-null.
 */
package com.braneto.android.storage

import android.content.Context
import android.os.Build
import bolts.Task
import com.braneto.android.bublcloud.AlbumsAPI
import com.braneto.android.bublcloud.BublCloudContinuation
import com.braneto.android.bublcloud.MediaType
import java.util.UUID

class AlbumProvider(context: Context): ExperiencesProvider(context) {
    companion object {
        @JvmStatic
        var PROVIDER_TYPE = 18
            private set
        @JvmStatic
        var Descriptor = BublProviderDescriptor(AlbumProvider::class.java, Build.MODEL, PROVIDER_TYPE, null)

        /**
         * Returns the registered AlbumProvider, creating and registering one if none exists.
         *
         * @param context a Context
         */
        @JvmStatic
        fun getProvider(context: Context): AlbumProvider {
            // The safe cast means that when the provider registered under this type is not an
            // AlbumProvider, a new AlbumProvider is created and added.
            return BublStorage.sharedInstance(context).getProvider(PROVIDER_TYPE) as? AlbumProvider
                     ?: AlbumProvider(context).apply {
                         BublStorage.sharedInstance(context).addProvider(this)
            }
        }
    }

    override fun getProviderType(): Int = PROVIDER_TYPE

    override fun getProviderName(): String = "Cloud Provider"

    val api: AlbumsAPI = AlbumsAPI(context)

    var uuid: UUID? = null

    override fun getMediaList(continuation: Any): Task<MediaList<Media>> {
        // Only a BublCloudContinuation requests a further page; any other continuation object
        // falls back to a fresh, unfiltered request for the album.
        return if (continuation is BublCloudContinuation) {
            api.getAlbum(uuid = uuid!!, continuation = continuation).onSuccess{t ->
                t.result.mediaList
            }
        } else {
            getMediaList(MediaType.ALL)
        }
    }

    override fun getMediaList(typeFilter: MediaType): Task<MediaList<Media>> {
        return api.getAlbum(uuid = uuid!!, typeFilter = typeFilter).onSuccess { t ->
            t.result.mediaList
        }
    }
}

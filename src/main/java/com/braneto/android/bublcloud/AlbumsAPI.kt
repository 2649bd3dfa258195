/*
 * Fetches an album by UUID through the paging call and attaches its media as a MediaList. The list
 * keeps the continuation only while further pages exist.
 */
package com.braneto.android.bublcloud

import android.content.Context
import bolts.Task
import com.braneto.android.bublcloud.BWS.Album
import com.braneto.android.storage.MediaList
import java.util.UUID

class AlbumsAPI(context: Context) : BublCloudAPI(context) {
    private val ALBUMS = "api/v1/albums"


    fun getAlbum(uuid: UUID, typeFilter: MediaType = MediaType.ALL) : Task<Album> {
        // Starts from a fresh page and keeps only READY media of the chosen type.
        val cont = BublCloudContinuation(ExperiencePage(),typeFilter=typeFilter, statusFilter = Status.READY)
         return getAlbum(uuid, cont)
        }

    fun getAlbum(uuid: UUID, continuation: BublCloudContinuation) : Task<Album> {
        return getNextPage(continuation, ALBUMS+"/"+uuid.toString() , type = Album::class.java)
                .onSuccess { task ->
                    val album = task.result
                    val link = continuation.nextPage.link
                    val list = album.getMediaObjects(context).toList()
                    // A null or empty link means no further page, so the list gets no
                    // continuation.
                    album.mediaList = MediaList(list, if (link != null && link.length > 0) continuation else null)
                    return@onSuccess album
                }
    }

}

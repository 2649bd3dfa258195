package com.braneto.android.bublcloud

import android.content.Context
import bolts.Task
import com.braneto.android.storage.MediaList
import com.braneto.android.util.onSuccess

/**
 * The public feed: GET api/v1/experiences, a JSON array of CloudMedia per page, paged by the Link
 * header. getExperience(UUID) comes from BublCloudAPI.
 */
class ExperiencesAPI(context: Context) : BublCloudAPI(context) {
    private val EXPERIENCES = "api/v1/experiences"

    fun getExperienceList(typeFilter: MediaType): Task<MediaList<BWS.CloudMedia>> {
        // A fresh first page of ready media only.
        return getExperienceList(BublCloudContinuation(ExperiencePage(), typeFilter = typeFilter, statusFilter = Status.READY))
    }

    fun getExperienceList(continuation: BublCloudContinuation): Task<MediaList<BWS.CloudMedia>> {
        return getNextPage(continuation, EXPERIENCES, type = Array<BWS.CloudMedia>::class.java)
                .onSuccess({ task ->
                    val link = continuation.nextPage.link
                    // The continuation is handed on only while a next page exists; null ends paging.
                    MediaList(task.result.toList(), if (link != null && link.isNotEmpty()) continuation else null)
                })
    }
}

/*
 * Polls the cloud provider until a medium's processing ends and mirrors the result into its
 * TransferInProgress record. performTask hands a TaskCompletionSource to checkProcessing and
 * returns that source's task. Each poll either completes the source on "ready" or "failed", or
 * schedules itself again after ten seconds with the same source, so one task spans every poll.
 */
package com.braneto.android.networkservice

import android.content.Context
import android.content.Intent
import bolts.CancellationToken
import bolts.Task
import bolts.TaskCompletionSource
import com.braneto.android.model.TransferInProgress
import com.braneto.android.model.TransferStatus
import com.braneto.android.model.status
import com.braneto.android.storage.CloudProvider
import com.braneto.android.storage.Media
import com.braneto.android.util.realmTx
import java.util.UUID

class ProcessingService : AbsTaskService() {

    /**
     * Progress is reported as 0 here and on every poll, and the returned task completes only when
     * checkProcessing sets the completion source.
     */
    override fun performTask(intent: Intent, uuid: UUID, token: CancellationToken): Task<*> {
        taskProgressChanged(uuid, 0)
        val tcs: TaskCompletionSource<Media> = TaskCompletionSource()
        checkProcessing(uuid, tcs, token)
        return tcs.task
    }

    fun checkProcessing(uuid: UUID, tcs: TaskCompletionSource<Media>, token: CancellationToken) {
        val provider = CloudProvider.getProvider(this)
        val media = Media(provider)
        media.uuid = uuid
        provider.getMediaFromCloud(media).onSuccess { mediaTask ->
            taskProgressChanged(uuid, 0)
            // On cancellation the record is marked CANCELLED first. The throw below then makes
            // this step cancelled, and continueWith passes that on through trySetCancelled.
            if (token.isCancellationRequested) {
                // Mark the transfer as cancelled:
                realmTx {
                    it.where(TransferInProgress::class.java).equalTo("uuid", uuid.toString()).findFirst()
                            ?.apply { status = TransferStatus.CANCELLED }
                }
            }
            token.throwIfCancellationRequested()
            when (mediaTask.result.status) {
                "failed" -> {
                    realmTx {
                        it.where(TransferInProgress::class.java).equalTo("uuid", uuid.toString()).findFirst()
                                ?.apply { status = TransferStatus.FAILED }
                    }
                    // Setting the shared source ends the polling, because no further poll is
                    // scheduled on this branch or on "ready".
                    tcs.setError(Exception("Processing failed"))
                }
                "ready" -> {
                    realmTx {
                        it.where(TransferInProgress::class.java).equalTo("uuid", uuid.toString()).findFirst()
                                ?.apply { status = TransferStatus.READY }
                    }
                    tcs.setResult(mediaTask.result)
                }
                else -> {
                    // Still processing: poll again after ten seconds
                    Task.delay(10000).onSuccess {
                        taskProgressChanged(uuid, 0)
                        checkProcessing(uuid, tcs, token)
                    }
                }
            }
        }.continueWith {
            // A failed request or a cancellation ends the task; the record keeps its status.
            if (it.isFaulted) tcs.trySetError(it.error)
            if (it.isCancelled) tcs.trySetCancelled()
        }
    }

    companion object {

        /**
         * Starts this service with the medium's uuid in the "uuid" extra. TransferService calls it
         * once an upload has been finalized.
         */
        @JvmStatic
        fun monitorProcessing(context: Context, media: Media) {
            val processingIntent = Intent(context, ProcessingService::class.java)
            processingIntent.putExtra("uuid", media.uuid.toString())
            context.startService(processingIntent)
        }

    }

}

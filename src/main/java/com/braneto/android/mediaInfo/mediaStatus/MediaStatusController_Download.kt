/*
 * Downloads the controller's current media into internal storage through an asynchronous task
 * chain. It fails straight away when there is no media or a transfer is already running. Otherwise
 * a failed internal lookup starts the transfer and waits on observeDownloadProgress, while a
 * successful lookup ends with fileExistsError. A final continuation turns the outcome into the
 * download button state and a notification, and on success removes this media's internal-bound
 * TransferInProgress record.
 */
package com.braneto.android.mediaInfo.mediaStatus

import bolts.Task

import com.braneto.android.managemedia.MediaRefreshNotification
import com.braneto.android.mediaInfo.ui.MediaActionButtonViewState
import com.braneto.android.model.ProviderType
import com.braneto.android.model.TransferInProgress
import com.braneto.android.model.toProvider
import com.braneto.android.networkservice.TransferService
import com.braneto.android.notificationsystem.BublNotificationManager
import com.braneto.android.storage.InternalProvider
import com.braneto.android.util.realmTx

import de.greenrobot.event.EventBus

fun MediaStatusController.download(): Task<Any?> {
    val mediaToDownload = media ?: return Task.forError(noMediaError())

    // The request is refused with a faulted task, not queued.
    if (isTransferInProgress()) {
        BublNotificationManager.sharedInstance().postSimpleNotificationWithMessage("Media Transfer in progress")
        return Task.forError(fileTransferInProgressError())
    }

    val internalProvider = InternalProvider.getInstance(activity)
    return internalProvider.getMedia(mediaToDownload.uuid)
            .continueWithTask {
                // A failed lookup means the media is not stored locally yet.
                if (it.isFaulted) {
                    // The button state and refresh event are set before the transfer starts, and
                    // the task from observeDownloadProgress decides the outcome seen by the next
                    // step.
                    mediaActions?.downloadButton?.state = MediaActionButtonViewState.Transferring
                    EventBus.getDefault().post(MediaRefreshNotification())
                    TransferService.transferMedia(activity, mediaToDownload, internalProvider, null)
                    observeDownloadProgress()
                } else {
                    BublNotificationManager.sharedInstance().postSimpleNotificationWithMessage("Media already downloaded")
                    // This error reaches the next continuation, where its code is filtered out, so
                    // no failure notice appears and the button state is left as it is.
                    Task.forError(fileExistsError())
                }
            }
            .continueWith {
                if (it.isFaulted) {
                    val error = it.error as? BublException
                    // A fault that is not a BublException makes the cast give null, so it gets no
                    // notice and the button keeps its Transferring state.
                    if (error != null && error.code != fileExistsError().code) {
                        BublNotificationManager.sharedInstance().postSimpleNotificationWithMessage("Media download failed")
                        mediaActions?.downloadButton?.state = MediaActionButtonViewState.Normal
                    }
                } else {
                    mediaActions?.downloadButton?.state = MediaActionButtonViewState.Ready
                    BublNotificationManager.sharedInstance().postSimpleNotificationWithMessage("Media download success")
                    realmTx {
                        val transfer = it.where(TransferInProgress::class.java).equalTo("uuid", mediaToDownload.uuid.toString()).findFirst()
                        // Only a record bound for INTERNAL is removed, and a record for the same
                        // uuid going to another provider stays.
                        if (transfer != null && transfer.toProvider == ProviderType.INTERNAL){
                            transfer.deleteFromRealm()
                        }
                    }
                }

                // Returning null here makes the chained task succeed with null even after a fault,
                // so only the early returns above yield a faulted task.
                null
            }
}

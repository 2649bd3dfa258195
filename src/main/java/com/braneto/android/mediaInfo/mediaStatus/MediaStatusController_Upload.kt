/*
 * Runs the checks and side effects that start an upload of the controller's media and returns a
 * task that ends with the upload's outcome. Each guard in turn (no media, a transfer already
 * running, no internet, not signed in) ends the call with a failed task, except the login case,
 * which retries after signing in. Media already at the provider is only saved; new media is handed
 * to TransferService, and observeUploadProgress decides how the upload button and the share token
 * sources end. uploadAndRefresh wraps upload and afterwards either reloads the media or refreshes
 * it.
 */
package com.braneto.android.mediaInfo.mediaStatus

import android.content.Intent
import bolts.Task
import com.braneto.android.login.LoginActivity
import com.braneto.android.managemedia.MediaRefreshNotification
import com.braneto.android.mediaInfo.ui.MediaActionButtonViewState
import com.braneto.android.networkservice.TransferService
import com.braneto.android.notificationsystem.BublNotificationManager
import com.braneto.android.storage.CloudProvider
import com.braneto.android.storage.Media
import com.braneto.android.util.NetworkConnectionMonitor
import de.greenrobot.event.EventBus

internal fun MediaStatusController.upload() : Task<Unit> {
    // With no media nothing is attempted, and the caller gets a task failed with noMediaError.
    return if (media == null) {
        Task.forError(noMediaError())
    } else {
        // The property can be reassigned, as uploadAndRefresh does, so a non-null local copy is
        // taken and every later step and lambda works on this one item.
        val media = this.media!!
        // Only one transfer at a time: a second request posts a notice and fails with
        // fileTransferInProgressError without touching the running transfer.
        if (isTransferInProgress() ){
            BublNotificationManager.sharedInstance().
                    postSimpleNotificationWithMessage("Media Transfer in progress")
            Task.forError(fileTransferInProgressError())
        } else {
            // The popup's failed noInternetError task becomes the result, so offline calls fail
            // after showing the dialog.
            if (!NetworkConnectionMonitor.isInternetAvailable()) {
                showNoInternetErrorPopup(activity)
            } else {
                // After a successful login upload() runs again from the top, so every check is
                // repeated; if the login task fails, onSuccessTask passes that failure on without
                // retrying.
                if (!CloudProvider.getProvider(activity).isAuthorized()) {
                    activity.startTaskActivity(Intent(activity, LoginActivity::class.java))
                            .onSuccessTask {
                                upload()
                            }
                } else {
                    val provider = CloudProvider.getProvider(activity)
                    if (provider.hasMedia(media)) {
                        // The media already exists at the provider, so only save its changes;
                        // the returned task ends with the save, and fails with it.
                        return Task.callInBackground{provider.saveMedia(media).continueWithTask {
                            // The notice is posted either way, and returning the same task lets
                            // its failure or result reach the caller unchanged.
                            task: Task<Media> ->
                            if (task.isFaulted) {
                                BublNotificationManager.sharedInstance().
                                        postSimpleNotificationWithMessage("Media Update Failed")
                            } else {
                                BublNotificationManager.sharedInstance().
                                        postSimpleNotificationWithMessage("Media Update Success")
                            }
                            task
                        }}.onSuccessTask { it.result } as Task<Unit>
                    } else {
                        // Update Button / UI
                        mediaActions?.uploadButton?.state = MediaActionButtonViewState.Transferring

                        // Ask listeners to refresh the media
                        EventBus.getDefault().post(MediaRefreshNotification())

                        // Push off the upload
                        TransferService.transferMedia(activity, media, provider, null)

                        // Only once the progress task ends does the button leave Transferring:
                        // failure resets it to Normal, and success moves it to Processing.
                        return observeUploadProgress().continueWithTask{
                            task ->
                            if (task.isFaulted) {
                                BublNotificationManager.sharedInstance().
                                        postSimpleNotificationWithMessage("Media upload failed")
                                mediaActions?.uploadButton?.state = MediaActionButtonViewState.Normal
                                // Cancelling this source tells anything waiting on the share
                                // sources that the upload will not finish.
                                shareCancellationTokenSource?.cancel()
                            } else {
                                // Update Button / UI
                                mediaActions?.uploadButton?.state = MediaActionButtonViewState.Processing
                                // Completing this source with null releases whatever is waiting
                                // for the upload to succeed.
                                shareCompletionTokenSource?.setResult(null)
                            }
                            task
                        }
                    }
                }
            }
        }
    }
}

/**
 * Uploads, then brings the controller's media up to date whatever the upload's outcome.
 */
internal fun MediaStatusController.uploadAndRefresh() : Task<Unit> {
    return if (media == null) {
        Task.forError(noMediaError())
    } else {
        upload().continueWithTask {
            task ->
            if (task.isFaulted) {
                // After a failed upload the media is fetched again from its provider by uuid and
                // replaces the controller's copy; if media, its provider or the fetch is null,
                // nothing is reloaded.
                media?.provider?.getMedia(media?.uuid)?.onSuccess {
                    media = it.getResult()
                }
            } else {
                // A successful upload refreshes both the media and its location.
                refreshMediaLocationAndMedia()
            }
        }
    }
}

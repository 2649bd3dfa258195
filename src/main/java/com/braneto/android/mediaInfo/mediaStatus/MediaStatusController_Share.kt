/*
 * Shares the current media, choosing among the system share chooser, a login first, or a
 * cancellable "Generating Share Link" alert while an upload runs. Experiences and albums go
 * straight to the chooser. Other media must be in an authorized cloud account with its
 * TransferInProgress record, if any, at READY or PROCESSING. showShareProgress stores a
 * cancellation source, a completion source and the alert's progress wheel in controller fields, so
 * other code can drive or end the alert. All three are cleared once the alert finishes. A finish
 * without cancellation reloads the media from the cloud and opens the chooser.
 */
package com.braneto.android.mediaInfo.mediaStatus

import android.content.Intent

import bolts.CancellationTokenSource
import bolts.Task
import bolts.TaskCompletionSource

import com.braneto.android.base.hideSystemBars
import com.braneto.android.login.LoginActivity
import com.braneto.android.model.TransferInProgress
import com.braneto.android.model.TransferStatus
import com.braneto.android.model.status
import com.braneto.android.storage.AlbumsProvider
import com.braneto.android.storage.CloudProvider
import com.braneto.android.storage.ExperiencesProvider
import com.braneto.android.ui.showCancellableProgressAlert
import com.braneto.android.util.NetworkConnectionMonitor
import com.braneto.android.util.SVProgressHUD
import com.braneto.android.util.ShareIntent
import com.braneto.android.util.realmTx
import com.britevex.kandroid.runOnUiThread
import com.pnikosis.materialishprogress.ProgressWheel

fun MediaStatusController.share(): Task<Unit> {
    val mediaToShare = media ?: return Task.forError(noMediaError())

    if (!NetworkConnectionMonitor.isInternetAvailable()) {
        return showNoInternetErrorPopup(activity)
    }

    val providerType = mediaToShare.provider.providerType
    // These provider types skip the authorization, upload and transfer checks below.
    if(providerType == ExperiencesProvider.ProviderType || providerType == AlbumsProvider.PROVIDER_TYPE) {
        return showShareDialog()
    }

    if (!CloudProvider.getProvider(activity).isAuthorized) {
        // After a successful login, share() runs again from the top. A failed or cancelled login
        // does not run it.
        return activity.startTaskActivity(Intent(activity, LoginActivity::class.java)).onSuccessTask { share() }
    }

    if (!CloudProvider.getProvider(activity).hasMedia(mediaToShare)) {
        // The upload is started but not awaited. The alert shows its progress and waits for the
        // completion source.
        uploadAndRefresh()
        return showShareProgress()
    }

    // If transfer in progress show upload progress, if media ready show dialog.
    var resultTask: Task<Unit>? = null
    // resultTask is only read after this block, so the !! below relies on realmTx running the
    // block before it returns.
    realmTx {
        val transfer = it.where(TransferInProgress::class.java).equalTo("uuid", mediaToShare.uuid.toString()).findFirst()
        resultTask = if (transfer != null) {
            when (transfer.status) {
                TransferStatus.READY, TransferStatus.PROCESSING -> {
                    showShareDialog()
                }
                else -> {
                    // Any other status means the upload is still under way, so the progress alert
                    // is shown.
                    showShareProgress()
                }
            }
        } else {
            // With no record, the media is already in the cloud (checked above), so the chooser
            // opens directly.
            showShareDialog()
        }
    }
    return resultTask!!
}

fun MediaStatusController.showShareProgress(): Task<Unit> {
    SVProgressHUD.dismiss(activity)
    shareCancellationTokenSource = CancellationTokenSource()
    shareCompletionTokenSource = TaskCompletionSource()
    return showCancellableProgressAlert(activity, "Generating Share Link...",
            { progressWheel: ProgressWheel ->
                shareUploadProgressView = progressWheel
                // The wheel starts from the upload button's current progress, or 0 when there is
                // no button.
                val progress = mediaActions?.uploadButton?.progress ?: 0f
                runOnUiThread { shareUploadProgressView?.setProgress(progress) }
            },
            shareCancellationTokenSource?.token,
            shareCompletionTokenSource)
            .continueWith {
                // Any completion except cancellation opens the dialog, including a faulted one. The
                // link is the cloud's, so the uploaded medium's cloud record is read first.
                if (!it.isCancelled) {
                    // If the cloud lookup faults, the current media is kept. The chooser opens on
                    // the UI thread either way.
                    CloudProvider.getProvider(activity).getMedia(media?.uuid).continueWithTask({ found -> if (!found.isFaulted) media = found.result; showShareDialog() }, Task.UI_THREAD_EXECUTOR)
                }
                // These fields are cleared after every finish, including a cancellation.
                shareCancellationTokenSource = null
                shareCompletionTokenSource = null
                shareUploadProgressView = null
                null
            }
}

fun MediaStatusController.showShareDialog(): Task<Unit> {
    val mediaToShare = media ?: return Task.forError(noMediaError())
    return activity.startTaskActivity(Intent.createChooser(ShareIntent.getShareIntent(activity, mediaToShare), "Share via"))
            .continueWith {
                // The system bars are hidden again whatever the chooser returns. The resulting
                // task succeeds with Unit.
                activity.hideSystemBars()
            }
}

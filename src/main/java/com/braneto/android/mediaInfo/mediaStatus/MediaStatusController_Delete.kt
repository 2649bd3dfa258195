/*
 * Deletes the controller's current media from one or more storage providers after asking the user
 * to confirm. deleteMedia looks up where the media exists and branches on the location count: zero
 * fails, one shows a confirmation dialog, and several show a selection list. Both dialog paths end
 * in deleteMediaFromProvider, which writes the media uuid and provider into the shared
 * deleteNotificationPayload before removing the media. That payload is what deleteMedia later
 * posts as MediaDeleteNotification. The outer continuation runs on the UI thread because it
 * dismisses and shows HUDs and dialogs.
 */
package com.braneto.android.mediaInfo.mediaStatus

import android.graphics.BitmapFactory
import bolts.Task
import bolts.TaskCompletionSource
import com.braneto.android.R
import com.braneto.android.managemedia.MediaDeleteNotification
import com.braneto.android.model.ProviderType
import com.braneto.android.model.TransferInProgress
import com.braneto.android.model.fromProvider
import com.braneto.android.model.toProvider
import com.braneto.android.networkservice.TransferService
import com.braneto.android.notificationsystem.BublNotificationManager
import com.braneto.android.storage.Provider
import com.braneto.android.ui.showActionDialog
import com.braneto.android.ui.showDeleteHUD
import com.braneto.android.ui.showLoadingHUD
import com.braneto.android.util.SVProgressHUD
import com.braneto.android.util.onSuccessTask
import com.braneto.android.util.realmTx
import de.greenrobot.event.EventBus
import org.jetbrains.anko.AlertDialogBuilder

fun MediaStatusController.deleteMedia() : Task<Unit> {
    showLoadingHUD(activity)
    return determineMediaLocations().onSuccessTask({ mediaLocations ->
        SVProgressHUD.dismiss(activity)

        val returnTask : Task<Unit>

        // With zero locations the user is told and a faulted task is returned, so no delete event
        // is posted.
        if (mediaLocations.result.getNumberOfLocations() == 0) {
            BublNotificationManager.sharedInstance().postSimpleNotificationWithMessage("Cannot delete media. Does not exist in any location")
            returnTask = Task.forError(noFileError())

        } else if (mediaLocations.result.getNumberOfLocations() == 1) {
            // onSuccessTask skips the event and closePlayerCallback when the dialog is declined or
            // the removal faults; otherwise it passes the inner task through unchanged.
            returnTask = showDeletePopup(mediaLocations.result).onSuccessTask {
                EventBus.getDefault().post(MediaDeleteNotification(deleteNotificationPayload))
                closePlayerCallback?.invoke()
                it
            }
        } else {
            // Give user delete options
            returnTask = showDeleteSelection(mediaLocations.result).continueWithTask {
                // A cancelled selection dialog yields a completed null task with no refresh. A
                // faulted deletion skips the event but still refreshes the locations and media.
                if (!it.isCancelled) {
                    if (!it.isFaulted) {
                        EventBus.getDefault().post(MediaDeleteNotification(deleteNotificationPayload))
                    }
                    refreshMediaLocationAndMedia()
                } else {
                    Task.forResult<Unit>(null)
                }
            }
        }

        returnTask
    }, Task.UI_THREAD_EXECUTOR)
}

fun MediaStatusController.showDeletePopup(mediaLocation : MediaLocation) : Task<Unit> {
    // Guards the first() call below, which would throw on an empty list.
    if (mediaLocation.providers.size == 0) {
        return Task.forError(noProviderError())
    }

    val uniqueProvider = mediaLocation.providers.first()
    val picture = BitmapFactory.decodeResource(activity.resources, R.drawable.trash_red)
    val providerName = MediaLocation.getDisplayNameForProvider(activity, uniqueProvider.providerType)
    return showActionDialog(activity, picture, "Delete item from $providerName", activity.getString(R.string.DELETE)).onSuccessTask {
        showDeleteHUD(activity)
        deleteMediaFromProvider(uniqueProvider)
    }
}

fun MediaStatusController.showDeleteSelection(mediaLocation: MediaLocation): Task<Any> {
    // tcs is completed by whichever list action runs, or cancelled when the dialog is dismissed.
    // trySetCancelled does not throw if the task is already complete.
    val tcs = TaskCompletionSource<Any>()

    val builder = AlertDialogBuilder(activity)
    builder.apply {
        title("Please select where you would like it to be deleted from:")

        onCancel {
            tcs.trySetCancelled()
        }

        // Starts a removal for every provider at once. whenAll faults if any one fails, so tcs
        // gets an error even when the other providers succeeded.
        val deleteAllAction = {
            showDeleteHUD(activity)
            val refs = arrayListOf<Task<Unit>>()

            for(provider in mediaLocation.providers) {
                refs.add(deleteMediaFromProvider(provider))
            }

            Task.whenAll(refs).continueWith {
                if (!it.isFaulted) {
                    tcs.setResult(it.result)
                } else {
                    tcs.setError(it.error)
                }
                SVProgressHUD.dismiss(activity)
                null
            }
        }

        // Removes the media from the single chosen provider and passes its result or error on to
        // tcs.
        val deleteSingleAction = { index : Int ->
            showDeleteHUD(activity)
            val provider = mediaLocation.providers[index]
            deleteMediaFromProvider(provider).continueWith {
                if (!it.isFaulted) {
                    tcs.setResult(it.result)
                } else {
                    tcs.setError(it.error)
                }
            }
        }

        // Row 0 is "All locations", so row i maps to providers[i - 1]; for example, tapping row 2
        // deletes providers[1].
        val actions = arrayListOf<CharSequence>("All locations")

        for(provider in mediaLocation.providers) {
            val providerName = MediaLocation.getDisplayNameForProvider(activity, provider.providerType)
            actions.add(providerName)
        }

        items(actions.toTypedArray(), { index ->
            if (index == 0) {
                deleteAllAction()
            } else {
                deleteSingleAction(index - 1)
            }
        })
    }.show()

    return tcs.task
}

fun MediaStatusController.deleteMediaFromProvider(provider : Provider) : Task<Unit> {
    val media = media
    if (media == null) {
        return Task.forError(noMediaError())
    }

    // The payload is shared and overwritten on each call. When all locations are deleted, the last
    // call to run sets the values that get posted.
    deleteNotificationPayload.uuid = media.uuid
    deleteNotificationPayload.providerId = provider.providerType

    // A failed lookup skips the removal. continueWith runs whether getMedia or removeMedia
    // failed, so the outcome is posted as a notification; a failure then faults the returned task.
    return provider.getMedia(media.uuid).onSuccessTask {
        provider.removeMedia(it.result)
    }.continueWith {
        realmTx { realm ->
            val mediaUuid = media.uuid
            // Looks up any transfer of this media that is still in progress. If the transfer's
            // source or destination is this provider, the transfer is cancelled. This check runs
            // whether or not the removal succeeded.
            val result = realm.where(TransferInProgress::class.java).equalTo("uuid", mediaUuid.toString()).findFirst()

            val providerType = ProviderType.fromProvider(provider)
            if (result?.toProvider == providerType || result?.fromProvider == providerType) {
                binder?.getService(TransferService::class.java)?.onSuccess {
                    it.result.cancel(media.uuid)
                }
            }
        }
        val providerName = MediaLocation.getDisplayNameForProvider(activity, provider.providerType)

        if (it.isFaulted) {
            BublNotificationManager.sharedInstance().postSimpleNotificationWithMessage("Delete from $providerName failed")
            throw it.error
        } else {
            BublNotificationManager.sharedInstance().postSimpleNotificationWithMessage("Delete from $providerName succeeded")
        }
        // Returning null gives the Task<Unit> a null result on success.
        null
    }
}

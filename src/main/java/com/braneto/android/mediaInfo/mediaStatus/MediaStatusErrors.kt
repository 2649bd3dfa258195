/*
 * Builds a BublException for each MediaStatusError, pairing its rawValue code with a short
 * message, so callers can fail a task with a consistent code. showNoInternetErrorPopup combines
 * telling the user with producing such a failure. Because every helper creates a new exception, no
 * instance is shared between tasks.
 */
package com.braneto.android.mediaInfo.mediaStatus

import android.app.AlertDialog
import android.content.Context
import bolts.Task
import com.braneto.android.R

/**
 * Example: the result carries code -900 and the message "No Media Error".
 */
internal fun noMediaError(): BublException {
    return BublException(MediaStatusError.NoMedia.rawValue,"No Media Error")
}

internal fun noProviderError(): BublException {
    return BublException(MediaStatusError.NoProvider.rawValue, "No Provider Error")
}

internal fun noFileError(): BublException {
    return BublException(MediaStatusError.NoFile.rawValue, "No File Error")
}

internal fun noInternetError(): BublException {
    return BublException(MediaStatusError.NoInternet.rawValue, "No Internet Error")
}

internal fun noMediaEditViewControllerError(): BublException {
    return BublException(MediaStatusError.NoMediaEditViewController.rawValue, "No Media Edit View Controller")
}

internal fun fileExistsError(): BublException {
    return BublException(MediaStatusError.FileExists.rawValue, "Item Exists")
}

internal fun fileDownloadInProgressError(): BublException {
    return BublException(MediaStatusError.FileDownloadInProgress.rawValue, "Item Download in progress")
}

internal fun fileTransferInProgressError(): BublException {
    // Used by upload() when isTransferInProgress() reports a running transfer.
    return BublException(MediaStatusError.FileTransferInProgress.rawValue, "Item Transfer in progress")
}

internal fun fileUploadingError(): BublException {
    return BublException(MediaStatusError.FileUploading.rawValue, "Item Uploading or Processing")
}

internal fun loginFailedError(): BublException {
    return BublException(MediaStatusError.LoginFailed.rawValue, "Login Failed Error")
}

/**
 * Shows the dialog and returns a failed task, so a caller can return it directly from any flow;
 * the generic TResult lets that task fit whatever task type the caller returns.
 */
internal fun <TResult> showNoInternetErrorPopup(context: Context) : Task<TResult> {
    val alert = AlertDialog.Builder(context)
    alert.setTitle(R.string.sorry)
    alert.setMessage(R.string.no_internet_connection_action)
    // A null listener means the only button simply dismisses the dialog.
    alert.setNegativeButton(R.string.no_thanks, null)
    alert.show()
    return Task.forError(noInternetError())
}

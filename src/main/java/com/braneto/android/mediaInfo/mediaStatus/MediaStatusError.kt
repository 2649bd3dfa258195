/*
 * Fixed negative codes, -900 to -909, used as rawValue in MediaStatusErrors' exceptions.
 */
package com.braneto.android.mediaInfo.mediaStatus

enum class MediaStatusError(val rawValue: Int) {
    NoMedia(-900),
    NoProvider(-901),
    NoFile(-902),
    NoInternet(-903),
    NoMediaEditViewController(-904),
    FileExists(-905),
    FileDownloadInProgress(-906),
    FileTransferInProgress(-907),
    FileUploading(-908),
    LoginFailed(-909)
}

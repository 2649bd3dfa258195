/*
 * Display modes of MediaActionButtonView: nothing shown, progress bar, spinner, check mark.
 */
package com.braneto.android.mediaInfo.ui

enum class MediaActionButtonViewState {
    Normal,
    Transferring,
    Processing,
    Ready
}

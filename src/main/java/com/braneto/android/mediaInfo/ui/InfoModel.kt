/*
 * A mutable media item paired with its metadata, with data-class equality.
 */
package com.braneto.android.mediaInfo.ui

import com.braneto.android.storage.Media
import com.braneto.android.storage.MediaMetadata

data class InfoModel(var media: Media,
                     var mediaMetadata: MediaMetadata)

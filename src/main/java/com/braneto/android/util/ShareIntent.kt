/*
 * Builds a plain-text ACTION_SEND intent for sharing a media item, with its title as the subject
 * and a message plus its share URL as the body.
 */
package com.braneto.android.util

import android.content.Context
import android.content.Intent

import com.braneto.android.R
import com.braneto.android.storage.Media

object ShareIntent {

    @JvmStatic
    fun getShareIntent(context: Context, media: Media): Intent {
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, media.title)
        // media type 2 is video; everything else is shared as a photo
        val message = when (media.mediaType) {
            Media.TypeVideo -> context.getString(R.string.share_media_message_video)
            else -> context.getString(R.string.share_media_message_photo)
        }
        // For example, a video yields the video message, a colon, a newline, then the share URL.
        shareIntent.putExtra(Intent.EXTRA_TEXT, "$message:\n${media.shareUrl}")
        shareIntent.type = "text/plain"
        return shareIntent
    }
}

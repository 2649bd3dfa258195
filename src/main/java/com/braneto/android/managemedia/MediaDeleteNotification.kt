/*
 * Event carrying the payload of a media item to delete.
 */
package com.braneto.android.managemedia

data class MediaDeleteNotification(
        var obj: MediaNotificationPayload
)

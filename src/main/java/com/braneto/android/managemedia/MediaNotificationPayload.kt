/*
 * Identifies a media item by optional UUID and provider id.
 */
package com.braneto.android.managemedia

import java.util.UUID

data class MediaNotificationPayload(
        var uuid: UUID? = null,
        var providerId: Int? = null
)

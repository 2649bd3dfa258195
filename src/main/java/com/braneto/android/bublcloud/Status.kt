/*
 * Media status values, each sent as the media_status query value.
 */
package com.braneto.android.bublcloud

enum class Status(val status: String) {
    ALL("all"),
    UPLOADING("uploading"),
    PROCESSING("processing"),
    READY("ready")
}

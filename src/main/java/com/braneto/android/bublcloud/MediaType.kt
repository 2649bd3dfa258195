/*
 * Media kinds used to filter album contents, each with a type string.
 */
package com.braneto.android.bublcloud

enum class MediaType(val type: String) {
    ALL(""),
    PHOTO("photo"),
    VIDEO("video")
}

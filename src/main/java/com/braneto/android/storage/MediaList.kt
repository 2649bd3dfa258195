/*
 * One page of items with an optional token for requesting more.
 */
package com.braneto.android.storage

class MediaList<T>(var media: List<T>, val continuation: Any? = null)

/*
 * Immutable pixel width and height, compared by value.
 */
package com.braneto.android.storage

data class Size(val width: Int, val height: Int)

/*
 * Sets a loaded bitmap on a grid cell only while the cell still holds the media it was requested
 * for.
 */
package com.braneto.android.managemedia

import android.graphics.Bitmap
import bolts.Task
import com.braneto.android.storage.Media

internal class GridItemMediaBitmapCallback(private val gridItem: ManageMediaFragment.GridItem, private val tempMedia: Media) : (Task<Bitmap>) -> Unit {
    override fun invoke(task: Task<Bitmap>) {
        if (tempMedia == gridItem.media) {
            gridItem.imageView.setImageBitmap(task.result)
        }
    }
}

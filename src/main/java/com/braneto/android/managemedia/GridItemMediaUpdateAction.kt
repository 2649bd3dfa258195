/*
 * Refreshes a cell's status only while it still holds the media captured at creation.
 */
package com.braneto.android.managemedia

import com.braneto.android.storage.Media

internal class GridItemMediaUpdateAction(private val gridItem: ManageMediaFragment.GridItem, private val tempMedia: Media) : () -> Unit {
    override fun invoke() {
        if (tempMedia == gridItem.media) {
            gridItem.updateStatus()
        }
    }
}

/*
 * Once the save dialog succeeds, walks the fragment's selected media in ascending grid index and
 * fetches each into internal storage, unless a Realm transfer record shows it is already
 * downloading. Each result is handled on the UI thread. A failed fetch starts a transfer and shows
 * the progress views, and a successful one marks the cell done. The grid then scrolls to the first
 * selected item and selection mode ends.
 */
package com.braneto.android.managemedia

import bolts.Continuation
import bolts.Task
import com.braneto.android.model.TransferInProgress
import com.braneto.android.model.TransferStatus
import com.braneto.android.model.status
import com.braneto.android.networkservice.TransferService
import com.braneto.android.storage.InternalProvider
import com.braneto.android.util.continueWith

internal class DownloadContinuation(private val clickListener: DownloadClickListener) :
    Continuation<Unit, Unit?> {
    override fun then(task: Task<Unit>): Unit? {
        val internalProvider = InternalProvider.getInstance(clickListener.fragment.activity)

        // Sorting makes firstKey the lowest selected position, and firstKey throws if the
        // selection is empty.
        val sortedIndexes = clickListener.fragment.selectedMediaIndexes.toSortedMap()
        sortedIndexes.forEach { (index, uuid) ->
            val media = clickListener.fragment.medias[index]
            val transfer =
                clickListener.fragment.realm?.where(TransferInProgress::class.java)?.equalTo("uuid", media.uuid.toString())?.findFirst()
            // A missing record has a null status, so the media is still fetched.
            if (transfer?.status != TransferStatus.DOWNLOADING) {
                internalProvider
                    .getMedia(uuid)
                    .continueWith({
                        // The cell is null when it is off screen, but a transfer still starts in
                        // that case.
                        val gridItem = clickListener.fragment.gridView.getViewByPosition(index) as? ManageMediaFragment.GridItem
                        if (it.isFaulted) {
                            gridItem?.showTransferViews()
                            TransferService.transferMedia(clickListener.fragment.activity, media, internalProvider, null)
                        } else if (gridItem != null) {
                            gridItem.showDone()
                        }
                    }, Task.UI_THREAD_EXECUTOR)
            }
        }
        clickListener.fragment.gridView.smoothScrollToPosition(sortedIndexes.firstKey())

        return clickListener.fragment.selectModeListener?.didExitSelectMode()
    }
}

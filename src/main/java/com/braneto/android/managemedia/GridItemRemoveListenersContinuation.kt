/*
 * When the TransferService task completes, unregisters the grid cell's transfer listener so the
 * cell stops getting progress updates.
 */
package com.braneto.android.managemedia

import bolts.Continuation
import bolts.Task
import com.braneto.android.networkservice.TransferService

internal class GridItemRemoveListenersContinuation(private val gridItem: ManageMediaFragment.GridItem) : Continuation<TransferService, Unit> {
    override fun then(task: Task<TransferService>) {
        task.result.removeTaskStatusListener(gridItem.transferListener)
    }
}

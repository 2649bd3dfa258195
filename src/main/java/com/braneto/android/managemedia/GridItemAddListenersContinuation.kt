/*
 * When the TransferService task completes, registers the grid cell's transfer listener, removing
 * it first so repeated calls never register it twice.
 */
package com.braneto.android.managemedia

import bolts.Continuation
import bolts.Task
import com.braneto.android.networkservice.TransferService

internal class GridItemAddListenersContinuation(private val gridItem: ManageMediaFragment.GridItem) : Continuation<TransferService, Unit> {
    override fun then(task: Task<TransferService>) {
        task.result.removeTaskStatusListener(gridItem.transferListener)
        task.result.addTaskStatusListener(gridItem.transferListener)
    }
}

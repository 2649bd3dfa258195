/*
 * Maps transfer progress for a grid cell's media onto its progress bar and ignores completion,
 * error and cancel events.
 */
package com.braneto.android.managemedia

import com.braneto.android.networkservice.TaskStatusListener
import java.util.UUID

internal class GridItemTransferListener(private val gridItem: ManageMediaFragment.GridItem) : TaskStatusListener {
    override fun onProgressChange(uuid: UUID, progress: Int) {
        // Events for other media and negative progress are skipped.
        if (gridItem.media?.uuid == uuid && progress >= 0) {
            // A combined transfer splits the bar, with download filling 0 to 0.5 and upload 0.5 to
            // 1, so 40% while uploading gives 0.5 + 0.4 × 0.5 = 0.7.
            if (gridItem.isUploadAndDownload) {
                if (gridItem.isUploading) {
                    gridItem.progressBar.setProgress(0.5f + progress.toFloat() / 100 * 0.5f)
                } else {
                    gridItem.progressBar.setProgress(progress.toFloat() / 100 * 0.5f)
                }
            } else {
                gridItem.progressBar.setProgress(progress.toFloat() / 100)
            }
        }
    }

    override fun onComplete(uuid: UUID) {

    }

    override fun onError(uuid: UUID, e: Exception) {

    }

    override fun onCancel(uuid: UUID) {

    }
}

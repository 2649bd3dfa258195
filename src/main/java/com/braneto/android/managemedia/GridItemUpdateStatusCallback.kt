/*
 * Reads the Realm transfer record for a grid cell's media and sets the cell's listeners, flags and
 * overlays to match its status. View changes go through runOnUiThread, while flags and record
 * deletion happen on the calling thread with the Realm passed in. Ready, failed and cancelled
 * records are deleted here, so a later call finds no record and removes the listeners.
 */
package com.braneto.android.managemedia

import android.view.View
import com.braneto.android.model.ProviderType
import com.braneto.android.model.TransferInProgress
import com.braneto.android.model.TransferStatus
import com.braneto.android.model.fromProvider
import com.braneto.android.model.status
import com.braneto.android.model.toProvider
import com.braneto.android.networkservice.ProcessingService
import com.britevex.kandroid.runOnUiThread
import io.realm.Realm

internal class GridItemUpdateStatusCallback(private val gridItem: ManageMediaFragment.GridItem) : (Realm) -> Unit {
    override fun invoke(realm: Realm) {
        // The cell must have media bound, or this throws.
        val media = gridItem.media!!
        val uuid = media.uuid
        val transfer = realm.where(TransferInProgress::class.java).equalTo("uuid", uuid.toString()).findFirst()

        // Only listen for transfer progress while a transfer exists for this media
        if (transfer != null) {
            runOnUiThread { gridItem.addListeners() }
        } else {
            runOnUiThread { gridItem.removeListeners() }
        }

        // Only a camera-to-cloud transfer counts as upload plus download, which makes the progress
        // listener split the bar in halves, and a missing record gives false.
        gridItem.isUploadAndDownload = (transfer?.toProvider == ProviderType.CLOUD && transfer?.fromProvider == ProviderType.CAMERA)
        when (transfer?.status) {
            // With no record, the overlays are left as they are.
            null -> {
            }
            TransferStatus.DEFAULT, TransferStatus.WAITING -> {
                runOnUiThread {
                    gridItem.blurView.visibility = View.VISIBLE
                    gridItem.progressBar.visibility = View.VISIBLE
                }
            }
            TransferStatus.UPLOADING -> {
                // isUploading picks which half of the bar the progress fills.
                gridItem.isUploading = true
                runOnUiThread {
                    gridItem.blurView.visibility = View.VISIBLE
                    gridItem.progressBar.visibility = View.VISIBLE
                }
            }
            TransferStatus.DOWNLOADING -> {
                gridItem.isUploading = false
                runOnUiThread {
                    gridItem.blurView.visibility = View.VISIBLE
                    gridItem.progressBar.visibility = View.VISIBLE
                }
            }
            TransferStatus.PROCESSING -> {
                runOnUiThread {
                    gridItem.blurView.visibility = View.VISIBLE
                    gridItem.progressBar.visibility = View.GONE
                    gridItem.spinner.visibility = View.VISIBLE
                    gridItem.spinner.spin()
                    // Processing is tracked by ProcessingService rather than by the progress
                    // listener, so the bar is hidden and a spinner is shown instead.
                    ProcessingService.monitorProcessing(gridItem.context, gridItem.media!!)
                }
            }
            TransferStatus.READY -> {
                // This is a final state, so the record is removed and the cell stops listening.
                transfer?.deleteFromRealm()
                runOnUiThread {
                    gridItem.showDone()
                    gridItem.removeListeners()
                }
            }
            TransferStatus.FAILED -> {
                transfer?.deleteFromRealm()
                runOnUiThread {
                    // Same cleanup as READY, but showDone is called with false.
                    gridItem.showDone(false)
                    gridItem.removeListeners()
                }
            }
            TransferStatus.CANCELLED -> {
                transfer?.deleteFromRealm()
                runOnUiThread {
                    // A cancelled transfer only drops the overlay and shows no done state.
                    gridItem.hideTransferViews()
                    gridItem.removeListeners()
                }
            }
        }
    }
}

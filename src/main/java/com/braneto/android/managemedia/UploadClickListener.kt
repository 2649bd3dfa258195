/*
 * Uploads the selected media to the cloud provider after the user confirms a dialog, running on
 * the UI thread. Without internet it opens NoInternetActivity, and without authorization it opens
 * LoginActivity. Otherwise it walks the selection in position order: media already in the cloud
 * are marked done, and transfers start for the rest that are not already uploading. It then
 * scrolls to the first selected item and exits select mode.
 */
package com.braneto.android.managemedia

import android.content.Intent
import android.graphics.BitmapFactory
import android.view.View
import bolts.Task
import com.braneto.android.R
import com.braneto.android.customviews.NoInternetActivity
import com.braneto.android.login.LoginActivity
import com.braneto.android.model.TransferInProgress
import com.braneto.android.model.TransferStatus
import com.braneto.android.model.status
import com.braneto.android.networkservice.TransferService
import com.braneto.android.storage.CloudProvider
import com.braneto.android.ui.showActionDialog
import com.braneto.android.util.NetworkConnectionMonitor
import com.braneto.android.util.onSuccess
import java.util.SortedMap

internal class UploadClickListener internal constructor(private val fragment: ManageMediaFragment) : View.OnClickListener {

    override fun onClick(v: View) {
        showActionDialog(fragment.activity,
                BitmapFactory.decodeResource(fragment.activity.resources, R.drawable.upload_blue),
                fragment.getString(R.string.upload_items_to_bubl_cloud).format(fragment.selectedMediaIndexes.size),
                fragment.getString(R.string.UPLOAD)).onSuccess({
            val provider: CloudProvider = CloudProvider.getProvider(fragment.activity)
            if (!NetworkConnectionMonitor.isInternetAvailable()) {
                fragment.activity.startActivity(Intent(fragment.activity, NoInternetActivity::class.java))
            } else if (provider.isAuthorized) {
                // Sorting by position makes firstKey the lowest selected index, and firstKey
                // throws on an empty map, so at least one item must be selected.
                val infos: SortedMap<Int, *> = fragment.selectedMediaIndexes.toSortedMap()
                for ((index) in infos) {
                    val media = fragment.medias.get(index)
                    // A transfer record is looked up by the media's uuid string; a null realm or
                    // no match gives null.
                    val transfer = fragment.realm ?.where(TransferInProgress::class.java) ?.equalTo("uuid", media.uuid.toString()) ?.findFirst()
                    // The safe cast gives null when the view is not a GridItem, and then the view
                    // updates below are skipped.
                    val gridItem = fragment.gridView.getViewByPosition(index) as? ManageMediaFragment.GridItem

                    if (provider.hasMedia(media)) {
                        gridItem ?.showDone()
                        continue
                    }

                    // A null transfer also passes this check, so media without a record start a
                    // transfer, while one already UPLOADING is not started again.
                    if (transfer?.status != TransferStatus.UPLOADING) {
                        gridItem ?.showTransferViews()
                        TransferService.transferMedia(fragment.activity, media, provider, null)
                    }
                }
                fragment.gridView.smoothScrollToPosition(infos.firstKey())
                if (fragment.selectModeListener != null) {
                    fragment.selectModeListener?.didExitSelectMode()
                }
            } else {
                val i = Intent(fragment.activity, LoginActivity::class.java)
                fragment.activity.startActivity(i)
            }
        }, Task.UI_THREAD_EXECUTOR)
    }
}

/*
 * Deletes the fragment's selected media after the user confirms a dialog, then refreshes the grid
 * and leaves select mode. A cloud provider gets one batch removal; if it fails, a notification is
 * posted and the list is left unchanged. Other providers remove each media separately, and each
 * one leaves the list as its own task finishes. A progress HUD is shown for providers other than
 * InternalProvider and dismissed when the work ends.
 */
package com.braneto.android.managemedia

import android.graphics.BitmapFactory
import android.view.View
import android.widget.ArrayAdapter
import bolts.Continuation
import bolts.Task
import com.braneto.android.R
import com.braneto.android.notificationsystem.BublNotificationManager
import com.braneto.android.storage.CloudProvider
import com.braneto.android.storage.InternalProvider
import com.braneto.android.storage.Media
import com.braneto.android.ui.showActionDialog
import com.braneto.android.util.SVProgressHUD
import com.braneto.android.util.continueWith
import com.britevex.kandroid.runOnUiThread

internal class DeleteClickListener internal constructor(private val fragment: ManageMediaFragment) : View.OnClickListener {

    override fun onClick(v: View) {
        showActionDialog(fragment.activity,
                BitmapFactory.decodeResource(fragment.activity.resources, R.drawable.trash_red),
                fragment.getString(R.string.delete_items).format(fragment.selectedMediaIndexes.size),
                fragment.getString(R.string.DELETE)).onSuccess(Continuation<Unit, Task<Unit>> {
            // The HUD is skipped for InternalProvider, though both branches below still call
            // dismiss at the end.
            if (fragment.provider !is InternalProvider) {
                SVProgressHUD.showWithStatus(fragment.activity, fragment.getString(R.string.deleting))
            }

            val deletedMedias = ArrayList<Media>()
            // Only the keys of selectedMediaIndexes are used, as positions into medias; the map's
            // values are ignored.
            val entries = fragment.selectedMediaIndexes.entries.iterator()

            while (entries.hasNext()) {
                val entry = entries.next()
                val index = entry.key
                deletedMedias.add(fragment.medias.get(index))
            }

            fragment.provider.let {
                if (it is CloudProvider) {
                    it.removeMedias(deletedMedias).continueWith(Continuation {
                        // Wrapping the completion in runOnUiThread makes the list, adapter and HUD
                        // changes happen on the UI thread.
                        runOnUiThread {
                            if (it.isFaulted) {
                                BublNotificationManager.sharedInstance().postSimpleNotificationWithMessage(fragment.getString(R.string.delete_failed))
                            } else {
                                // The selected media and the selection are cleared before the
                                // adapter is notified, so the grid redraws without stale
                                // positions.
                                fragment.medias.removeAll(deletedMedias)
                                fragment.selectedMediaIndexes.clear()
                                (fragment.gridView.adapter as? ArrayAdapter<*>) ?.notifyDataSetChanged()
                            }
                            fragment.selectModeListener ?.didExitSelectMode()
                            SVProgressHUD.dismiss(fragment.activity)
                        }
                    })
                } else {
                    val tasks = ArrayList<Task<Boolean>>()

                    for (media: Media in deletedMedias) {
                        // Bolts continueWith runs whether the removal succeeded or faulted, so
                        // each media leaves medias once its task completes in either case.
                        val task = it.removeMedia(media).continueWith(Continuation { fragment.medias.remove(media) })
                        tasks.add(task)
                    }

                    // whenAll waits for every per-media task, and the UI-thread executor lets the
                    // selection reset and adapter refresh touch views.
                    Task.whenAll(tasks).continueWith( {
                        fragment.selectedMediaIndexes.clear()
                        (fragment.gridView.adapter as? ArrayAdapter<*>) ?.notifyDataSetChanged()
                        SVProgressHUD.dismiss(fragment.activity)
                        fragment.selectModeListener ?.didExitSelectMode()
                    }, Task.UI_THREAD_EXECUTOR)

                }
            }
        })
    }
}

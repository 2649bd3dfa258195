/*
 * Decides what happens when a media tab is chosen. It either snaps back to the previous tab and
 * opens a screen that resolves the block (login, no internet or camera connection), or it sets the
 * fragment's provider. Tabs 0 and 1 set the provider at once and call refreshOnProviderSet, while
 * tab 2 connects to the first discovered camera asynchronously. The listener only reads
 * previousTab, so its owner must keep it current.
 */
package com.braneto.android.managemedia

import android.content.Intent
import android.os.Bundle

import bolts.Task

import com.braneto.android.R
import com.braneto.android.base.BublTaskActivity
import com.braneto.android.camera.CameraDiscoveryService
import com.braneto.android.cameraConnection.CameraDetailActivity
import com.braneto.android.controls.TabLayout
import com.braneto.android.customviews.NoInternetActivity
import com.braneto.android.login.LoginActivity
import com.braneto.android.storage.CloudProvider
import com.braneto.android.storage.InternalProvider
import com.braneto.android.util.NetworkConnectionMonitor
import com.britevex.kandroid.runDelayedOnUiThread

import kotlin.jvm.internal.Ref

internal class TabSelectListener(val fragment: ManageMediaFragment,
                                 val previousTab: Ref.IntRef,
                                 val selectPrevTabOnError: (Int) -> Unit,
                                 val refreshOnProviderSet: (Int) -> Unit) : TabLayout.OnTabSelectedListener {
    override fun onTabSelected(tab: TabLayout.Tab) {
        // Returns before any check, so choosing the current tab never reopens login or reconnects
        // a camera.
        if (previousTab.element == tab.position) {
            return //ignore clicks if the user selects the same tab
        }

        // Each blocked branch reselects the previous tab after 50 ms. Branches run in order, so an
        // unauthorized user goes to login before connectivity is tested.
        if (fragment.isSelectMode) {
            // In select mode so stay on the current tab
            runDelayedOnUiThread(50L, { fragment.tabBar.getTabAt(previousTab.element).select() })
        } else if (tab.position == 1
                && !CloudProvider.getProvider(fragment.activity!!).isAuthorized) {
            // Not authorized so onboard user
            runDelayedOnUiThread(50L, { fragment.tabBar.getTabAt(previousTab.element).select() })
            (fragment.activity as BublTaskActivity).startTaskActivity(
                    Intent(fragment.activity!!, LoginActivity::class.java))
                    .onSuccess { tab.select() }
        } else if (tab.position == 1
                && !NetworkConnectionMonitor.isInternetAvailable()) {
            runDelayedOnUiThread(50L, { fragment.tabBar.getTabAt(previousTab.element).select() })
            fragment.activity!!.startActivity(Intent(fragment.activity!!, NoInternetActivity::class.java))
        } else if (tab.position == 2
                && CameraDiscoveryService.sharedInstance(fragment.activity).discoveredCameras.isEmpty()) {
            runDelayedOnUiThread(50L, { fragment.tabBar.getTabAt(previousTab.element).select() })
            val intent = Intent(fragment.activity!!, CameraDetailActivity::class.java)
            val args = Bundle()
            args.putBoolean("ShouldSkipOpenCaptureAfterConnect", true)
            intent.putExtras(args)
            fragment.activity!!.startActivity(intent)
        } else {
            // Can start provider query
            when (tab.position) {
                0 -> fragment.provider = InternalProvider.getInstance(fragment.activity)
                1 -> fragment.provider = CloudProvider.getProvider(fragment.activity!!)
                2 -> {
                    val svc = CameraDiscoveryService.sharedInstance(fragment.activity)
                    // The list is locked and its size checked again because the emptiness test
                    // above ran without the lock. An empty list here reports camera_not_connected
                    // instead of reading index 0.
                    synchronized(svc.discoveredCameras) {
                        if (svc.discoveredCameras.size == 0) {
                            selectPrevTabOnError(R.string.camera_not_connected)
                        } else {
                            val cam = svc.discoveredCameras[0]
                            // TabProviderContinuation handles the connect result on the UI thread;
                            // this path returns without calling refreshOnProviderSet.
                            svc.connect(cam).continueWith(TabProviderContinuation(this, svc, tab), Task.UI_THREAD_EXECUTOR)
                        }
                    }
                    // Asynchronous camera connection/disconnection
                    return
                }
            }

            // Reached for positions 0 and 1 once the provider is set; any other position leaves
            // the provider unchanged but still refreshes.
            refreshOnProviderSet(tab.position)
        }
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {
    }

    override fun onTabReselected(tab: TabLayout.Tab) {
    }
}

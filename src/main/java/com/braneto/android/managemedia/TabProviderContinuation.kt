/*
 * Handles the result of connecting a camera provider for a chosen tab. On a fault, the owner goes
 * back to the previous tab with a failed-to-connect message.
 */
package com.braneto.android.managemedia

import bolts.Continuation
import bolts.Task
import com.braneto.android.R
import com.braneto.android.camera.CameraDiscoveryService
import com.braneto.android.camera.CameraProvider
import com.braneto.android.controls.TabLayout

internal class TabProviderContinuation(private val owner: TabSelectListener, private val discoveryService: CameraDiscoveryService, private val tab: TabLayout.Tab) : Continuation<CameraProvider, Unit> {

    override fun then(task: Task<CameraProvider>) {
        if (task.isFaulted) {
            owner.selectPrevTabOnError(R.string.failed_to_connect)
        } else {
            // On success the provider is set on the fragment first, so the refresh for the tab's
            // position uses it.
            owner.fragment.provider = task.result
            owner.refreshOnProviderSet(tab.position)
        }
    }
}

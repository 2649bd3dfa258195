package com.braneto.android.managemedia

import com.braneto.android.notificationsystem.BublNotificationManager
import com.britevex.kandroid.runDelayedOnUiThread
import kotlin.jvm.internal.Ref

// Goes back to the previously selected tab and posts the given message.
internal class TabMessageHandler(private val fragment: ManageMediaFragment, private val previousTab: Ref.IntRef) : Function1<Int, Unit> {
    override fun invoke(message: Int) {
        // After a 50 ms delay on the UI thread, reselects the tab stored in previousTab, then
        // posts the message.
        runDelayedOnUiThread(50) {
            fragment.tabBar.getTabAt(previousTab.element).select()
            BublNotificationManager.sharedInstance().postSimpleNotificationWithMessage(message)
        }
    }
}

/*
 * Stores a newly chosen tab position as the one to restore later, then updates the bottom bar and
 * refreshes the fragment.
 */
package com.braneto.android.managemedia

import kotlin.jvm.internal.Ref

internal class TabPositionHandler(private val fragment: ManageMediaFragment, private val previousTab: Ref.IntRef) : Function1<Int, Unit> {
    override fun invoke(tabPosition: Int) {
        previousTab.element = tabPosition
        fragment.updateBottomBar()
        fragment.refresh()
    }
}

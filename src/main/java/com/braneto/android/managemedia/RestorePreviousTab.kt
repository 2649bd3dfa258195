package com.braneto.android.managemedia

/**
 * Reselects the tab at the position stored in the owner's previousTab.
 */
internal class RestorePreviousTab(private val owner: TabSelectListener) : Function0<Unit> {

    override fun invoke() {
        owner.fragment.tabBar.getTabAt(owner.previousTab.element).select()
    }
}

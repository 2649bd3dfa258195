package com.braneto.android.managemedia

/**
 * Each item argument is the grid position whose selection changed.
 */
interface MultiSelectGridViewListener {
    // Event fired when items are selected or deselected
    fun onItemSelected(item: Int)
    fun onItemDeselected(item: Int)

    // Event fired when multi item select is started
    fun didEnterSelectMode()
}

/*
 * Callback pair for a view becoming visible or invisible.
 */
package com.braneto.android.main

interface VisibilityListener{
    fun didBecomeVisible()
    fun didBecomeInvisible()
}

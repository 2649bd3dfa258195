/*
 * Selects the given tab once an Intent task completes, regardless of its result or any fault.
 */
package com.braneto.android.managemedia

import android.content.Intent
import bolts.Continuation
import bolts.Task
import com.braneto.android.controls.TabLayout

internal class SelectTabOnResult(private val tab: TabLayout.Tab) : Continuation<Intent, Unit> {

    override fun then(it: Task<Intent>?) {
        tab.select()
    }
}

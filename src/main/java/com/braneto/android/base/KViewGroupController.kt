package com.braneto.android.base

import android.view.View
import android.view.ViewTreeObserver

/**
 * A view group that sets itself up once its children from XML exist: initialize(), called from
 * its constructor, runs viewDidLoad() once, after the view's first layout.
 */
interface KViewGroupController {
    var isViewLoaded: Boolean

    fun viewDidLoad()

    fun initialize() {
        val view = this as View
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                if (!isViewLoaded) {
                    isViewLoaded = true
                    viewDidLoad()
                }
            }
        })
    }
}

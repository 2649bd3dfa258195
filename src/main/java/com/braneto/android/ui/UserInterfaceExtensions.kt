/*
 * Helpers for view margins and dp-to-pixel conversion. The margin helpers act only when the layout
 * params carry margins; otherwise they do nothing.
 */
package com.braneto.android.ui

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup

fun View.setMargins(l: Int, t: Int, r: Int, b: Int) {
    if (layoutParams is ViewGroup.MarginLayoutParams) {
        val p = layoutParams as ViewGroup.MarginLayoutParams
        p.setMargins(l, t, r, b)
    }
}

/**
 * Margins are read from and written to view, not the receiver. Only the receiver is asked to lay
 * out again, unless skipLayout is true.
 */
fun View.setRightMargins(view: View, rightMargin: Int, skipLayout: Boolean = false, isMarginInDp: Boolean = true) {
    val margins = view.getMargins()
    margins?.let { view.setMargins(it.left, it.top, if (isMarginInDp) rightMargin.dpToPixel(context) else rightMargin, it.bottom) }
    if (!skipLayout) {
        requestLayout()
    }
}

fun View.getMargins(): Margins? {
    var margins: Margins? = null
    if (layoutParams is ViewGroup.MarginLayoutParams) {
        val p = layoutParams as ViewGroup.MarginLayoutParams
        margins = Margins(p.leftMargin, p.topMargin, p.rightMargin, p.bottomMargin)
    }
    return margins
}

fun Int.dpToPixel(context: Context) : Int {
    // Multiplies by the display density, and toInt truncates, so 3 dp at density 1.5 gives 4 px.
    val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.toFloat(), context.resources.displayMetrics)
    return px.toInt()
}

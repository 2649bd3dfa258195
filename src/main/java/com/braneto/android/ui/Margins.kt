/*
 * Groups four margin values into one immutable value compared by content.
 */
package com.braneto.android.ui

data class Margins(val left: Int, val top: Int, val right: Int, val bottom: Int)

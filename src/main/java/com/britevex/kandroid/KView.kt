/*
 * Finds a view within this view by id, cast to the caller's View type.
 */
package com.britevex.kandroid

import android.view.View

inline fun <T : View> View.find(id: Int): T {
	return findViewById(id) as T
}

/*
 * Finds a view in the activity by id, cast to the caller's View type.
 */
package com.britevex.kandroid

import android.app.Activity
import android.view.View

inline fun <T : View> Activity.find(id: Int): T {
	return findViewById(id) as T
}

/*
 * Adds a helper that hides the system bars, and an activity base that turns startActivityForResult
 * into a bolts Task. startTaskActivity stores a listener under the request code, starts the
 * activity and returns the task. When the result arrives, onActivityResult looks up that listener,
 * removes it and completes the task.
 */
package com.braneto.android.base

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.util.SparseArray
import android.view.View
import bolts.Task
import bolts.TaskCompletionSource

fun Activity.hideSystemBars() {
	var uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
		uiOptions = uiOptions or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
		// Sticky immersive mode is added only on KitKat and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			uiOptions = uiOptions or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
		}
	}
	getWindow().getDecorView().setSystemUiVisibility(uiOptions)
}

/**
 * Activity that exposes startActivityForResult as a bolts Task, as BublTaskFragment does: RESULT_OK
 * gives the result intent, any other result fails the task.
 */
open class BublTaskActivity : BublBaseActivity() {

	/**
	 * Holds one pending listener per request code; a second start with the same code replaces the
	 * first listener, whose task then never completes.
	 */
	private val callbackList = SparseArray<OnActivityResultListener>()

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		val listener = callbackList.get(requestCode)
		if (listener != null) {
			// Removed before the call so that the request code is free again.
			callbackList.remove(requestCode)
			listener.onActivityResult(resultCode, data)
		}
	}

	fun startTaskActivity(intent: Intent): Task<Any?> {
		// Uses request code 0, so overlapping calls that both use this overload share one slot.
		return startTaskActivity(intent, 0)
	}

	fun startTaskActivity(intent: Intent, requestCode: Int): Task<Any?> {
		val tcs = TaskCompletionSource<Any?>()
		callbackList.put(requestCode, object : OnActivityResultListener {
			override fun onActivityResult(resultCode: Int, data: Intent?) {
				if (resultCode == Activity.RESULT_OK) {
					tcs.setResult(data)
				} else {
					tcs.setError(Exception(resultCode.toString()))
				}
			}
		})
		startActivityForResult(intent, requestCode)
		return tcs.task
	}
}

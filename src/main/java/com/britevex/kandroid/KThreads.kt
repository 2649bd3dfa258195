/*
 * Helpers that move work to the main thread or a shared background pool, inflate layouts and log.
 */
package com.britevex.kandroid

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import java.util.concurrent.Executors

private val uiHandler by lazy { Handler(Looper.getMainLooper()) }

/**
 * Cached pool: idle threads are reused and new ones are made on demand.
 */
private val asyncExecutor = Executors.newCachedThreadPool()

fun runOnUiThread(action: () -> Unit) {
	// On the main thread the action runs at once, before this returns; elsewhere it is queued and
	// runs later.
	if (Looper.myLooper() == Looper.getMainLooper()) action() else uiHandler.post(action)
}

fun runDelayedOnUiThread(delayMillis: Long, action: () -> Unit) {
	uiHandler.postDelayed(action, delayMillis)
}

fun runAsync(action: () -> Unit) {
	asyncExecutor.execute(action)
}

fun Context.inflateLayout(layoutResId: Int, parent: ViewGroup? = null, attachToRoot: Boolean = false): View =
		LayoutInflater.from(this).inflate(layoutResId, parent, attachToRoot)

fun d(message: String) {
	Log.d("Braneto", message)
}

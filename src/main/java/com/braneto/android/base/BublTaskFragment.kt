/*
 * Activity-result-to-Task bridge for fragments. startTaskActivity registers a listener under the
 * request code and starts the activity. onActivityResult runs that listener and then drops it. The
 * listener map is created on first use.
 */
package com.braneto.android.base

import android.app.Activity
import android.app.Fragment
import android.content.Intent
import android.util.SparseArray
import bolts.Task
import bolts.TaskCompletionSource

/**
 * Fragment that exposes startActivityForResult as a bolts Task.
 */
open class BublTaskFragment : Fragment() {

    /**
     * Backing field for callbackList, left null until the getter first runs.
     */
    private var mCallbackList: SparseArray<OnActivityResultListener>? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val listener = callbackList?.get(requestCode)
        if (listener != null) {
            // Runs the listener before removing it, unlike the activity version.
            listener.onActivityResult(resultCode, data)
            callbackList?.remove(requestCode)
        }
    }

    fun startTaskActivity(intent: Intent): Task<Intent> {
        // Uses request code 0, so overlapping default calls replace each other's listener.
        return startTaskActivity(intent, 0)
    }

    fun startTaskActivity(intent: Intent, requestCode: Int): Task<Intent> {
        val tcs = TaskCompletionSource<Intent>()
        val listener = object: OnActivityResultListener {
            override fun onActivityResult(resultCode: Int, data: Intent?) {
                if (resultCode == Activity.RESULT_OK) {
                    tcs.setResult(data)
                } else {
                    // The error message is the result code as text; for example, RESULT_CANCELED
                    // gives "0".
                    tcs.setError(Exception(resultCode.toString()))
                }
            }
        }
        callbackList?.put(requestCode, listener)
        startActivityForResult(intent, requestCode)
        return tcs.task
    }

    private val callbackList: SparseArray<OnActivityResultListener>?
        get() {
            // Creates the map on first access, so the getter never returns null.
            if (mCallbackList == null) {
                mCallbackList = SparseArray<OnActivityResultListener>()
            }
            return mCallbackList
        }
}

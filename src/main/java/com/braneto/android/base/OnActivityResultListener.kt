/*
 * Callback for a started activity's result code and optional intent.
 */
package com.braneto.android.base

import android.content.Intent

interface OnActivityResultListener {
    fun onActivityResult(resultCode : Int, data : Intent?)
}

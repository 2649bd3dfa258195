package com.braneto.android.base

import android.app.Activity
import android.os.Build
import android.view.View

fun Activity.hideSystemBars() {
	var uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
		uiOptions = uiOptions or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Sticky immersive mode exists only from KitKat on. It keeps these flags when bars are
			// swiped into view.
			uiOptions = uiOptions or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
		}
	}
	getWindow().getDecorView().setSystemUiVisibility(uiOptions)
}

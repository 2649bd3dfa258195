/*
 * Holds the edited title and description text passed to the save callback.
 */
package com.braneto.android.mediaInfo.ui

data class MediaEdits(var newTitle : String?, var newDescription : String?)

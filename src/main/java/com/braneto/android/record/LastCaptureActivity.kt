/*
 * Shows one captured photo or video in a viewer fragment, built from the camera provider and media
 * entry in the launching intent's extras. A media status controller is shared with the fragment,
 * and its all-files callback ends the activity with a result for the caller. The media entry is
 * released on destroy.
 */
package com.braneto.android.record

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.braneto.android.R
import com.braneto.android.base.BublTaskActivity
import com.braneto.android.camera.CameraProvider
import com.braneto.android.mediaInfo.mediaStatus.MediaStatusController
import com.braneto.android.mediaviewer.AbsViewerFragment
import com.braneto.android.mediaviewer.PhotoViewerFragment
import com.braneto.android.mediaviewer.VideoViewerFragment
import com.braneto.android.storage.BublProviderUtils
import com.braneto.android.storage.Media

class LastCaptureActivity : BublTaskActivity() {
    private var cameraProvider: CameraProvider? = null
    private var media: Media? = null
    private var mediaStatusController: MediaStatusController? = null

    override fun onCreate(bundle: Bundle?) {
        isVerticalTransition = true
        super.onCreate(bundle)
        setContentView(R.layout.activity_last_capture)
        // This cast throws if the extras yield null or a provider of another type.
        this.cameraProvider = BublProviderUtils.getProviderFromBundle(this, intent.extras) as CameraProvider
        this.media = BublProviderUtils.getMediaFromBundle(intent.extras)
        this.mediaStatusController = MediaStatusController(this, true)
        // Tells the caller to open all files: resultOpenAllFiles under resultKey.
        this.mediaStatusController?.allFilesCallback = {
            val intent = Intent()
            intent.putExtra(LastCaptureConstants.resultKey, LastCaptureConstants.resultOpenAllFiles)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
        val cameraProvider = this.cameraProvider
        if (cameraProvider != null) {
            // Any media type other than a photo, including a missing media entry, gets the video
            // viewer.
            val fragment: AbsViewerFragment = if (this.media?.mediaType == Media.TypePhoto) PhotoViewerFragment() else VideoViewerFragment()
            fragment.setMediaStatus(this.mediaStatusController)
            fragmentManager.beginTransaction().add(R.id.container, fragment).commit()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        BublProviderUtils.removeSerializableMedia(this.media)
    }
}

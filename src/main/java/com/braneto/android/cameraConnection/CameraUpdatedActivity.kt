/*
 * Activity that only shows the camera_updated_activity layout and asks for a vertical transition.
 */
package com.braneto.android.cameraConnection

import android.os.Bundle
import com.braneto.android.R
import com.braneto.android.base.BublBaseActivity

public class CameraUpdatedActivity : BublBaseActivity() {

  /**
   * The flag is set at construction, so it holds before onCreate runs.
   */
  init {
    isVerticalTransition = true
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.camera_updated_activity)
  }
}

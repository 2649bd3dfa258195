/*
 * Asks the user to confirm saving the selected media, showing a download icon and the selection
 * count, and passes the confirmation on to DownloadContinuation.
 */
package com.braneto.android.managemedia

import android.graphics.BitmapFactory
import android.view.View
import com.braneto.android.R
import com.braneto.android.ui.showActionDialog

internal class DownloadClickListener(val fragment: ManageMediaFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        // DownloadContinuation runs only when the dialog task succeeds, because it is attached
        // with onSuccess.
        showActionDialog(
            fragment.activity,
            BitmapFactory.decodeResource(fragment.activity.resources, R.drawable.download_gray),
            String.format(fragment.getString(R.string.save_items_to_your_device), fragment.selectedMediaIndexes.size),
            fragment.getString(R.string.SAVE)
        ).onSuccess(
            DownloadContinuation(this)
        )
    }
}

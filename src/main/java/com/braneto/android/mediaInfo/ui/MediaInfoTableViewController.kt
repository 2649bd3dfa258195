/*
 * Shows the details of one media item in a layout. Assigning model schedules reloadTable on the UI
 * thread. reloadTable formats the media timestamp, picks an icon by media type and builds a
 * metadata line. It shows the upload section, with author and upload date, only when
 * isMediaOnCloud finds a cloud, experiences or albums provider. initialize() runs in the
 * constructor, and viewDidLoad fills the labels with fixed text until a model is applied.
 */
package com.braneto.android.mediaInfo.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import butterknife.bindView
import com.braneto.android.R
import com.braneto.android.base.KViewGroupController
import com.braneto.android.storage.AlbumsProvider
import com.braneto.android.storage.CloudProvider
import com.braneto.android.storage.ExperiencesProvider
import com.braneto.android.storage.Media
import com.braneto.android.storage.fileSizeFormatted
import com.braneto.android.storage.resolutionFormatted
import com.braneto.android.storage.videoLengthFormatted
import com.britevex.kandroid.runDelayedOnUiThread
import java.text.SimpleDateFormat
import java.util.Locale

class MediaInfoTableViewController(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs), KViewGroupController {

    override var isViewLoaded: Boolean = false

    internal var model: InfoModel? = null
        set(newValue){
            field = newValue
            // reload on the UI thread once the current work is done
            runDelayedOnUiThread (0) { reloadTable() }
        }

    // Date Format
    val dateFormat = "MMM, d yyy - h:mm a"
    /**
     * SimpleDateFormat is not thread-safe; this shared instance is used only by reloadTable, which
     * runs through the UI-thread callback.
     */
    val dateFormatter = SimpleDateFormat(dateFormat, Locale.US)

    // Views
    val uploadSection: RelativeLayout by bindView(R.id.layout_uploaded)
    val labelDateCreated: TextView by bindView(R.id.label_date_created)
    val labelMediaMetadata: TextView by bindView(R.id.label_media_metadata)
    val iconMediaMetadata: ImageView by bindView(R.id.icon_media_metadata)

    val labelAuthor: TextView by bindView(R.id.label_author)
    val labelDateUploaded: TextView by bindView(R.id.label_date_uploaded)

    init {
        initialize()
    }

    override fun viewDidLoad() {
        labelDateCreated.text  = "Date Created mock"
        labelMediaMetadata.text = "100pxx100px"
        labelAuthor.text = "Alex Sample"
        labelDateUploaded.text = "Date uploaded mock"
    }

    /**
     * With a null model nothing happens, and the labels keep whatever text they already hold.
     */
    private fun reloadTable() {
        model?.let { model ->
            labelDateCreated.text = dateFormatter.format(model.media.timestamp)

            // A video gives "<length>, <size>, <resolution>", a photo gives only "<size>,
            // <resolution>", because the length part is added just for types other than photo.
            var mediaFileMetadataText = ""
            if(model.media.mediaType == Media.TypePhoto) {
                iconMediaMetadata.setImageResource(R.drawable.media_info_image)
            }
            else {
                iconMediaMetadata.setImageResource(R.drawable.media_info_video)
                mediaFileMetadataText += model.mediaMetadata.videoLengthFormatted() + ", "
            }

            mediaFileMetadataText += model.mediaMetadata.fileSizeFormatted() + ", " + model.mediaMetadata.resolutionFormatted()

            labelMediaMetadata.text = mediaFileMetadataText

            if(isMediaOnCloud()) {
                uploadSection.visibility = View.VISIBLE
            }
             else {
                // INVISIBLE keeps the section's space in the layout, unlike GONE, so the views
                // around it don't shift.
                uploadSection.visibility = View.INVISIBLE
            }

            // For media not on the cloud, the author and upload labels are left unchanged, but the
            // section holding them is hidden.
            if(isMediaOnCloud()) {
                labelDateUploaded.text = dateFormatter.format(model.media.timestamp)
                var authorName = model.media.authorName
                if(authorName != null) {
                    labelAuthor.text = authorName
                }
                else {
                    // A null author name falls back to this fixed label.
                    labelAuthor.text = "My Device"
                }
            }

        }
    }
}

/**
 * Returns false when model is null; otherwise it returns true only when the provider type equals
 * one of the three constants below.
 */
fun MediaInfoTableViewController.isMediaOnCloud(): Boolean {
    model?.let {
        return it.media.provider.providerType == CloudProvider.PROVIDER_TYPE ||
                it.media.provider.providerType == ExperiencesProvider.ProviderType ||
                it.media.provider.providerType == AlbumsProvider.PROVIDER_TYPE
    }

    return false
}

/*
 * Hosts several rows of media action buttons and shows at most one of them, chosen by
 * selectedProviderType. viewDidLoad gives every button its icon and a tap handler that forwards to
 * the matching public callback, then collapses all rows. Each later change of selectedProviderType
 * resets the upload and download buttons to Normal and shows the row whose list position equals
 * the new type's ordinal. It also exposes that row's upload and download buttons through
 * uploadButton and downloadButton.
 */
package com.braneto.android.mediaInfo.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import butterknife.bindViews
import com.braneto.android.R
import com.braneto.android.base.KViewGroupController
import com.braneto.android.ui.setRightMargins
import com.britevex.kandroid.runOnUiThread
import org.jetbrains.anko.dimen

class MediaActionsViewController(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs), KViewGroupController {
    var shareCallback : ((Button) -> Unit)? = null
    var downloadCallback : (() -> Unit)? = null
    var deleteCallback : ((Button) -> Unit)? = null
    var uploadCallback : (() -> Unit)? = null
    var allFilesCallback : (() -> Unit)? = null

    /**
     * These point at the upload and download buttons of the row on show. They are set only when a
     * row is shown, and they become null if that row has no such child.
     */
    var uploadButton : MediaActionButtonView? = null
    var downloadButton: MediaActionButtonView? = null

    /**
     * Order matters here, because a row's position is compared with MediaActionPanelType ordinals.
     * Ordinal 0 shows the editable row, 1 the explore row and 2 the last-capture row, and any
     * higher ordinal hides all three.
     */
    private val actionGroups : List<LinearLayout>? by bindViews(R.id.editable_media_actions_layout, R.id.explore_actions_layout, R.id.last_capture_actions_layout)
    private val shareButtons : List<MediaActionButtonView> by bindViews(R.id.explore_share, R.id.editable_share)
    private val downloadButtons : List<MediaActionButtonView> by bindViews(R.id.last_capture_download, R.id.editable_download)
    private val deleteButtons : List<MediaActionButtonView> by bindViews(R.id.last_capture_delete, R.id.editable_delete)
    private val uploadButtons : List<MediaActionButtonView> by bindViews(R.id.last_capture_upload, R.id.editable_upload)
    private val allFilesButtons : List<MediaActionButtonView> by bindViews(R.id.last_capture_all_files)

    /**
     * Assigning the current value does nothing. While actionGroups is null the new value is not
     * stored either, so the same assignment made later still runs the update.
     */
    var selectedProviderType = MediaActionPanelType.None
        set(newSelectedProviderType) {
            if (newSelectedProviderType != field && actionGroups != null) {
                val groups = actionGroups!!
                runOnUiThread({
                    groups.forEach {
                        // These hold this row's finds only. They shadow the properties and are
                        // copied to them only if this row turns out to be the visible one.
                        var uploadButton : MediaActionButtonView? = null
                        var downloadButton : MediaActionButtonView? = null



                        // Every upload and download child in every row goes back to Normal, so a
                        // state left from an earlier panel does not carry over.
                        for (index in 0..it.childCount - 1) {
                            val childView = it.getChildAt(index)

                            when (childView.id) {
                                R.id.last_capture_download, R.id.editable_download -> {
                                    downloadButton = childView as? MediaActionButtonView
                                    downloadButton?.state = MediaActionButtonViewState.Normal
                                }
                                R.id.last_capture_upload, R.id.editable_upload -> {
                                    uploadButton = childView as? MediaActionButtonView
                                    uploadButton?.state = MediaActionButtonViewState.Normal
                                }
                            }
                        }



                        // Only the group whose position matches the panel type is shown
                        val indexUsingNewProviderType = groups.indexOf(it) == newSelectedProviderType.ordinal
                        if (indexUsingNewProviderType) {
                            // Visibility alone would leave an invisible row still taking space.
                            // The height is set to the bar height here and to 0 below, so only the
                            // shown row occupies the layout.
                            it.layoutParams.height = context.dimen(R.dimen.media_action_bar_height)
                            this.uploadButton = uploadButton
                            this.downloadButton = downloadButton
                            it.visibility = View.VISIBLE
                        }
                        else {
                            it.visibility = View.INVISIBLE
                            it.layoutParams.height = 0
                        }
                        it.requestLayout()
                    }
                })
                // The new value is stored right away, while the row changes run inside
                // runOnUiThread.
                field = newSelectedProviderType
            }
        }

    override var isViewLoaded: Boolean = false

    init {
        initialize()
    }

    override fun viewDidLoad() {
        shareButtons.forEach {
            it.icon.setImageResource(R.drawable.abc_ic_menu_share_mtrl_alpha)
            // The callback property is looked up on each tap rather than captured here. It can
            // therefore be assigned after loading, and a null callback makes the tap do nothing.
            it.buttonTappedCallback = {
                shareCallback?.invoke(it)
            }
        }

        downloadButtons.forEach {
            it.icon.setImageResource(R.drawable.download)
            // The margin comes in pixels from a dimen resource, hence isMarginInDp = false.
            setRightMargins(it.greenCheckIcon, context.dimen(R.dimen.margin_right_action_download_button_checkmark), isMarginInDp = false)
            it.buttonTappedCallback = {
                downloadCallback?.invoke()
            }
        }

        deleteButtons.forEach {
            it.icon.setImageResource(R.drawable.trash)
            it.buttonTappedCallback = {
                deleteCallback?.invoke(it)
            }
        }

        uploadButtons.forEach {
            it.icon.setImageResource(R.drawable.upload)
            setRightMargins(it.greenCheckIcon, context.dimen(R.dimen.margin_right_action_upload_button_checkmark), isMarginInDp = false)
            it.buttonTappedCallback = {
                uploadCallback?.invoke()
            }
        }

        allFilesButtons.forEach {
            it.icon.setImageResource(R.drawable.files_selected)
            it.buttonTappedCallback = {
                allFilesCallback?.invoke()
            }
        }

        // All rows start hidden and collapsed. Since selectedProviderType begins as None and its
        // setter ignores repeats, a row appears only once a different type is assigned.
        actionGroups?.forEach {
            it.visibility = View.INVISIBLE
            it.layoutParams.height = 0
        }
    }
}

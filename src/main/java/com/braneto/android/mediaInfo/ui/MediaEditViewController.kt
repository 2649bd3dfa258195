/*
 * Shows a media item's title, description and metadata table, and lets the user edit the title and
 * description in place. Assigning media or mediaMetadata runs refresh, which on the UI thread
 * fills the fields from media and swaps the loading label for the info table once metadata is
 * present. Tapping a field asks textFieldShouldBeginEditing for permission, and gaining or losing
 * focus switches the bar buttons and field styling through enterEditMode and exitEditMode. The
 * right bar button packs both texts into MediaEdits for saveMediaEditsCallback. The left button
 * either closes through closeCallback or cancels by clearing focus and reloading from media.
 */
package com.braneto.android.mediaInfo.ui

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo.IME_ACTION_NEXT
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import butterknife.bindView
import butterknife.bindViews
import com.braneto.android.R
import com.braneto.android.base.KViewGroupController
import com.braneto.android.storage.Media
import com.braneto.android.storage.MediaMetadata
import com.braneto.android.ui.dpToPixel
import com.braneto.android.ui.setRightMargins
import com.britevex.kandroid.runOnUiThread
import org.jetbrains.anko.onClick
import org.jetbrains.anko.onEditorAction
import org.jetbrains.anko.onFocusChange
import org.jetbrains.anko.onKey

/**
 * This is horizontal padding in dp, converted with dpToPixel, and it is applied to a field only
 * while that field is being edited.
 */
var editTextPadding = 10

    private set

/**
 * The text fields use the large right margin while the pencil icon beside them is visible. They
 * use the small one when the icon is hidden, either because the media is not editable or because
 * editing is under way.
 */
var rightMarginLarge = 40

    private set

var rightMarginSmall = 30

    private set

class MediaEditViewController(context: Context, attrs: AttributeSet)
    : RelativeLayout(context, attrs), KViewGroupController {
    override var isViewLoaded: Boolean = false

    var closeCallback: (() -> Unit)? = null
    /**
     * This is invoked once from viewDidLoad with the embedded action bar, so it must be assigned
     * before the view loads or the call is missed.
     */
    var mediaActionsCreatedCallback: ((MediaActionsViewController) -> Unit)? = null
    var saveMediaEditsCallback: ((MediaEdits) -> Unit)? = null
    /**
     * The callback receives true for the title field and false for the description, and its answer
     * decides whether editing may begin. If it is left null, neither field can be edited.
     */
    var shouldAllowEditingCallback: ((Boolean) -> Boolean)? = null

    var media: Media? = null
        set(newValue) {
            field = newValue
            refresh()
        }
    var mediaMetadata: MediaMetadata? = null
        set(newValue) {
            field = newValue
            refresh()
        }
    /**
     * Read by updateFromMedia and the init functions; changing it does not trigger a refresh by
     * itself.
     */
    var mediaEditable = false

    // Bindings

    val leftBarButtonItem: ImageButton by bindView(R.id.media_edit_left_bar_button)
    val rightBarButtonItem: ImageButton by bindView(R.id.media_edit_right_bar_button)
    val mediaActions: MediaActionsViewController by bindView(R.id.media_action_bar_view)

    val titleTextField: EditText by bindView(R.id.media_edit_title)
    val titleViewsToHideWhileEditing: List<View> by bindViews(R.id.media_edit_title_separator, R.id.media_edit_pencil_title)
    /**
     * This has the same view id as the pencil in titleViewsToHideWhileEditing, so starting an edit
     * hides this icon too.
     */
    val titleEditIcon: ImageView by bindView(R.id.media_edit_pencil_title)

    val descriptionViewsToHideWhileEditing: List<View> by bindViews(R.id.media_edit_description_separator, R.id.media_edit_pencil_desc)
    val descriptionTextView: EditText by bindView(R.id.media_edit_description)
    val descriptionEditIcon: ImageView by bindView(R.id.media_edit_pencil_desc)

    val mediaInfoTableView: MediaInfoTableViewController by bindView(R.id.media_info_list_view)

    val loadingLabel: View by bindView(R.id.label_loading_metadata)

    /**
     * This is true from the moment a field gains focus until it loses it, and it decides whether
     * the left button closes or cancels.
     */
    private var isInMediaEditMode: Boolean = false

    // Init

    init {
        initialize()
    }

    override fun viewDidLoad() {

        initTitleTextField()
        initDescriptionTextView()

        initActionListeners()

        mediaActionsCreatedCallback?.invoke(mediaActions)

        // The table stays hidden behind the loading label until updateFromMedia sees metadata.
        loadingLabel.visibility = View.VISIBLE
        mediaInfoTableView.visibility = View.INVISIBLE
    }

    // Other actions

    private fun initActionListeners() {
        leftBarButtonItem.onClick {
            closeOrCancelEdit()
        }

        rightBarButtonItem.onClick {
            saveEdit()
        }
        // Save is only enabled while a field is being edited; enterEditMode and exitEditMode
        // toggle it.
        rightBarButtonItem.isEnabled = false
    }


    fun closeOrCancelEdit() {
        if(!isInMediaEditMode) {
            closeCallback?.invoke()
        }
        else{
            // Clearing focus fires each field's focus listener, which ends edit mode and restores
            // the styling. refresh then puts the text from media back, discarding what was typed.
            loseAllFocusAndHideKeyboard()
            refresh()
        }
    }

    private fun saveEdit() {
        loseAllFocusAndHideKeyboard()
        // Focus is cleared first so edit mode ends, but the field text is still read as typed.
        // toString makes both values non-null strings here.
        saveMediaEditsCallback?.invoke(MediaEdits(titleTextField.text.toString(), descriptionTextView.text.toString()))
    }

    fun refresh() {
        runOnUiThread {
            updateFromMedia()
        }
    }

    private fun updateFromMedia() {
        // Nothing is shown before binding or without media, and a later media assignment or
        // refresh call fills it in.
        if (!isViewLoaded || media == null) {
            return
        }

        titleTextField.setText(media?.title)
        descriptionTextView.setText(media?.desc)

        titleEditIcon.visibility = if(mediaEditable) View.VISIBLE else View.INVISIBLE
        descriptionEditIcon.visibility = if(mediaEditable) View.VISIBLE else View.INVISIBLE

        setRightMargins(titleTextField, if(mediaEditable) rightMarginLarge else rightMarginSmall, true)
        setRightMargins(descriptionTextView, if(mediaEditable) rightMarginLarge else rightMarginSmall, true)

        // With media set but metadata still null, the texts and icons update while the loading
        // label stays. The table is filled on a later call, once metadata arrives.
        if (mediaMetadata != null) {

            loadingLabel.visibility = View.INVISIBLE
            mediaInfoTableView.visibility = View.VISIBLE

            // Both values are non-null here: media because of the guard above, and metadata
            // because of the surrounding check.
            mediaInfoTableView.model = InfoModel(media!!, mediaMetadata!!)

            // Re-lay out now that the table has its content
            requestLayout()
        }
    }

    // Title

    private fun initTitleTextField() {
        titleEditIcon.visibility = if(mediaEditable) View.VISIBLE else View.INVISIBLE

        titleTextField.onClick {
            requestTitleTextViewFocus()
        }

        titleTextField.onFocusChange { view, hasFocus ->
            if (hasFocus) {
                // Focus reached through requestTitleTextViewFocus starts editing, and the
                // touch-mode flag is switched off again at this point.
                disableFocusableInTouchModeAndShowKeyboard(titleTextField)
                editTitleStarted()
            }
            else {
                editTitleEnded()
            }
        }

        // The keyboard's Next action moves from the title to the description. Returning true
        // consumes it, and other actions fall through to default handling.
        titleTextField.onEditorAction { view, actionId, event ->
            if(actionId == IME_ACTION_NEXT)
            {
                requestDescriptionTextViewFocus()

                true
            }
            else {
                false
            }
        }
    }

    fun requestTitleTextViewFocus() {
        // A field that already has focus, or that the editing rules refuse, is left alone.
        if(titleTextField.hasFocus().not() && textFieldShouldBeginEditing(titleTextField)) {
            // Focusable-in-touch-mode is enabled only for this request and cleared once focus
            // arrives, so focus is gained through these checks only.
            titleTextField.isFocusableInTouchMode = true
            titleTextField.requestFocus()
        }
    }

    fun editTitleStarted() {
        enterEditMode()

        for (view in titleViewsToHideWhileEditing) {
            view.visibility = View.INVISIBLE
        }

        // Editing style means inner padding, a rounded background, white text and the small
        // margin, since the pencil is hidden during editing.
        titleTextField.setPadding(editTextPadding.dpToPixel(context), titleTextField.paddingTop, editTextPadding.dpToPixel(context), titleTextField.paddingBottom)

        titleTextField.setBackground(context.resources.getDrawable(R.drawable.rounded_edittext))
        titleTextField.setTextColor(resources.getColor(R.color.bubl_white))
        setRightMargins(titleTextField, rightMarginSmall)
    }

    fun editTitleEnded() {
        exitEditMode()

        for (view in titleViewsToHideWhileEditing) {
            view.visibility = View.VISIBLE
        }
        // Undoes editTitleStarted: no horizontal padding, no background, the normal text colour
        // and the large margin.
        titleTextField.setPadding(0, titleTextField.paddingTop, 0, titleTextField.paddingBottom)

        titleTextField.background = null
        titleTextField.setTextColor(resources.getColor(R.color.media_edit_text_color))

        setRightMargins(titleTextField, rightMarginLarge)
    }

    // Description

    private fun initDescriptionTextView() {
        descriptionEditIcon.visibility = if(mediaEditable) View.VISIBLE else View.INVISIBLE

        descriptionTextView.onClick {
            requestDescriptionTextViewFocus()
        }

        descriptionTextView.onFocusChange { view, hasFocus ->
            if (hasFocus) {
                disableFocusableInTouchModeAndShowKeyboard(descriptionTextView)
                textViewDidBeginEditing()
            }
            else {
                textViewDidEndEditing()
            }
        }

        // Pressing Enter saves on key down instead of inserting a line break; key up and other
        // keys go to default handling.
        descriptionTextView.onKey { view, keyCode, keyEvent ->
            if(keyEvent?.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)
            {
                saveEdit()
                true
            }
            else {
                false
            }
        }

        // Next on the description is the last step, and it saves both fields.
        descriptionTextView.onEditorAction { v, actionId, event ->
            if(actionId == IME_ACTION_NEXT)
            {
                saveEdit()
                true
            }
            else {
                false
            }
        }
    }

    fun requestDescriptionTextViewFocus() {
        if(descriptionTextView.hasFocus().not() && textFieldShouldBeginEditing(descriptionTextView)) {
            descriptionTextView.isFocusableInTouchMode = true
            descriptionTextView.requestFocus()
        }
    }

    fun textViewDidBeginEditing() {
        enterEditMode()

        for (view in descriptionViewsToHideWhileEditing) {
            view.visibility = View.INVISIBLE
        }

        // Mirrors the title's editing style: padding, rounded background, white text and the small
        // margin.
        descriptionTextView.setPadding(editTextPadding.dpToPixel(context), descriptionTextView.paddingTop, editTextPadding.dpToPixel(context), descriptionTextView.paddingBottom)

        descriptionTextView.setBackground(context.resources.getDrawable(R.drawable.rounded_edittext))
        descriptionTextView.setTextColor(resources.getColor(R.color.bubl_white))
        setRightMargins(descriptionTextView, rightMarginSmall)
    }

    fun textViewDidEndEditing() {
        exitEditMode()

        for (view in descriptionViewsToHideWhileEditing) {
            view.visibility = View.VISIBLE
        }

        descriptionTextView.setPadding(0, descriptionTextView.paddingTop, 0, descriptionTextView.paddingBottom)

        descriptionTextView.background = null
        descriptionTextView.setTextColor(resources.getColor(R.color.media_edit_text_color))
        setRightMargins(descriptionTextView, rightMarginLarge)
    }

    // Other

    fun textFieldShouldBeginEditing(view: View): Boolean {
        if (!mediaEditable) {
            return false
        }
        // This is true only when the view is the title field, so the callback sees false for the
        // description.
        val isTitleOrDescription = view == titleTextField
        val callback = shouldAllowEditingCallback ?: return false
        return callback(isTitleOrDescription)
    }

    private fun loseAllFocusAndHideKeyboard() {
        titleTextField.clearFocus()
        descriptionTextView.clearFocus()
        // The title field's window token is used for both fields, since they sit in the same
        // window.
        val mImMan = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        mImMan.hideSoftInputFromWindow(titleTextField.windowToken, 0)
    }

    private fun disableFocusableInTouchModeAndShowKeyboard(view: View) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Toggles the soft keyboard, which shows it when it is hidden at that moment.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY)
        view.isFocusableInTouchMode = false
    }

    // Other public functions

    fun enterEditMode() {
        // Called from both fields' focus listeners, it turns the left button into cancel and shows
        // the save button.
        isInMediaEditMode = true

        leftBarButtonItem.setImageResource(R.drawable.media_edit_cancel)

        rightBarButtonItem.isEnabled = true
        rightBarButtonItem.visibility = View.VISIBLE
    }

    fun exitEditMode() {
        isInMediaEditMode = false

        leftBarButtonItem.setImageResource(R.drawable.back_white_nav)

        rightBarButtonItem.isEnabled = false
        rightBarButtonItem.visibility = View.INVISIBLE
    }
}

/*
 * Builds modal dialogs whose outcome is reported through Bolts tasks. Each dialog function
 * inflates a layout and wires its buttons and cancel listener to a TaskCompletionSource. It then
 * hands the dialog to showDialog and returns the source's task. showDialog shows the window,
 * copies the activity's system UI visibility on API 19+, then fixes the width at 360 dp.
 */
package com.braneto.android.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import bolts.CancellationToken
import bolts.Task
import bolts.TaskCompletionSource
import com.braneto.android.R
import com.braneto.android.util.SVProgressHUD
import com.britevex.kandroid.find
import com.britevex.kandroid.inflateLayout
import com.pnikosis.materialishprogress.ProgressWheel
import org.jetbrains.anko.onClick

/**
 * Completes with null on the action button, and cancelled on the cancel button, back press or an
 * outside touch.
 */
fun showActionDialog(context: Activity, bitmap: Bitmap, message: String, actionButtonTitle: String) : Task<Unit> {
    val tcs = TaskCompletionSource<Unit>()
    val layout = context.inflateLayout(R.layout.action_dialog)
    val dialog = AlertDialog.Builder(context).setView(layout).create()
    layout.find<ImageView>(R.id.image_view).setImageBitmap(bitmap)
    layout.find<TextView>(R.id.text_view).text = message
    layout.find<TextView>(R.id.action_button_title).text = actionButtonTitle
    layout.find<View>(R.id.action_button).setOnClickListener {
        dialog.dismiss()
        // setResult throws if the task is already complete. Only this button or the cancel paths
        // complete it, and dismiss() does not fire the cancel listener.
        tcs.setResult(null)
    }
    layout.find<View>(R.id.cancel_button).setOnClickListener {
        dialog.dismiss()
        tcs.setCancelled()
    }
    dialog.setOnCancelListener {
        // Back press and outside touch cancel the dialog and arrive here. The try form does not
        // throw if the task already has an outcome.
        tcs.trySetCancelled()
    }
    showDialog(context, dialog)
    return tcs.task
}

fun showCancellableProgressAlert(context: Activity,
                                 message: String,
                                 progressSubviewCallBack: ((ProgressWheel) -> Unit)?,
                                 cancellationToken: CancellationToken?,
                                 completionToken: TaskCompletionSource<Unit>?) : Task<Unit> {
    val tcs = TaskCompletionSource<Unit>()
    val layout = context.inflateLayout(R.layout.action_dialog_progress_cancel)
    val dialog = AlertDialog.Builder(context).setView(layout).create()
    layout.find<TextView>(R.id.text_view).text = message
    progressSubviewCallBack?.invoke(layout.find(R.id.progress_bar))
    // The action button here is the cancel control: it cancels the task rather than completing it.
    layout.find<View>(R.id.action_button).onClick {
        dialog.dismiss()
        tcs.trySetCancelled()
    }
    dialog.setOnCancelListener {
        tcs.trySetCancelled()
    }
    cancellationToken?.register {
        dialog.dismiss()
        tcs.trySetCancelled()
    }
    // Any outcome of the completion source, even an error or cancellation, closes the dialog and
    // completes the task with null. The try calls let whichever comes first, cancel or completion,
    // decide.
    completionToken?.task?.continueWith {
        dialog.dismiss()
        tcs.trySetResult(null)
    }
    showDialog(context, dialog)
    return tcs.task
}

fun showDialog(context: Activity, dialog: AlertDialog) {
    if (android.os.Build.VERSION.SDK_INT >= 19) {
        // Set the dialog to not focusable.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)

        dialog.show()
        // Keep dialog consistent with the current activity's visibility.
        dialog.getWindow().getDecorView().setSystemUiVisibility(context.getWindow().getDecorView().getSystemUiVisibility())
        // Clear the flags so the user can interact with the dialog.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    } else {
        dialog.show()
    }
    // Applied after show(). At density 2.0, 360 dp becomes 720 px, while the other attributes stay
    // as copied.
    val lp = WindowManager.LayoutParams()
    lp.copyFrom(dialog.getWindow().getAttributes())
    lp.width = 360.dpToPixel(context)
    dialog.getWindow().setAttributes(lp)
}

fun showLoadingHUD(context: Context) {
    SVProgressHUD.showWithStatus(context, "Loading")
}

fun showDeleteHUD(context: Context) {
    SVProgressHUD.showWithStatus(context, "Deleting")
}

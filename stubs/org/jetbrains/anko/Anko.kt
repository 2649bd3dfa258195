/*
 * Stand-in for the parts of Anko (org.jetbrains.anko) that the app calls: Anko's 0.8-era listener
 * helpers are not served by any registry here, so this small replacement does the same work with the
 * framework's own listeners, dialogs and a background executor.
 */
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import java.util.concurrent.Executors
import java.util.concurrent.Future

fun View.onClick(l: (View?) -> Unit) = setOnClickListener(l)

fun View.onFocusChange(l: (View, Boolean) -> Unit) = setOnFocusChangeListener(l)

fun View.onKey(l: (View?, Int, KeyEvent?) -> Boolean) = setOnKeyListener(l)

fun TextView.onEditorAction(l: (TextView?, Int, KeyEvent?) -> Boolean) = setOnEditorActionListener(l)

fun Context.dimen(resource: Int): Int = resources.getDimensionPixelSize(resource)

private val asyncExecutor = Executors.newCachedThreadPool()

fun <T> T.async(task: () -> Unit): Future<Unit> = asyncExecutor.submit<Unit> { task() }

class AlertDialogBuilder(val ctx: Context) {
    private val builder = AlertDialog.Builder(ctx)

    fun title(title: CharSequence) {
        builder.setTitle(title)
    }

    fun onCancel(callback: () -> Unit) {
        builder.setOnCancelListener { callback() }
    }

    fun items(items: Array<CharSequence>, callback: (Int) -> Unit) {
        builder.setItems(items) { _, which -> callback(which) }
    }

    fun show(): AlertDialogBuilder {
        builder.show()
        return this
    }
}

/*
 * A custom button that shows a media action's stage through a progress bar, a spinner or a check
 * mark. Setting state or progress updates the child views inside runOnUiThread, and any nonzero
 * progress forces the Transferring state so the bar is visible. Taps are forwarded to
 * buttonTappedCallback, which viewDidLoad wires up.
 */
package com.braneto.android.mediaInfo.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import butterknife.bindView
import com.braneto.android.R
import com.braneto.android.base.KViewGroupController
import com.britevex.kandroid.runOnUiThread
import com.pnikosis.materialishprogress.ProgressWheel
import org.jetbrains.anko.onClick

class MediaActionButtonView(context: Context, attrs: AttributeSet): RelativeLayout(context, attrs), KViewGroupController {
    val spinner: ProgressWheel by bindView(R.id.spinner)
    val progressBar: ProgressWheel by bindView(R.id.progress_bar)
    val button: Button by bindView(R.id.button)
    val icon: ImageView by bindView(R.id.icon)
    val greenCheckIcon: ImageView by bindView(R.id.done_icon)

    override var isViewLoaded: Boolean = false

    init {
        initialize()
    }

    /**
     * Null means taps are ignored; the callback receives the tapped Button.
     */
    var buttonTappedCallback: ((Button) -> Unit)? = null
    private fun reset() {
        hideSpinner()
        hideProgressBar()
        hideGreenCheckMark()
    }

    /**
     * Reads button, so it runs once the bound child views are available.
     */
    override fun viewDidLoad() {
        button.onClick {
            buttonTappedCallback?.invoke(button)
        }
    }

    var state: MediaActionButtonViewState = MediaActionButtonViewState.Normal
        set(value: MediaActionButtonViewState) {
            // Setting the same state twice does nothing, so repeated updates do not restart the
            // spinner or hide views again.
            if (field != value) {
                field = value
                runOnUiThread {
                    // This reads the property when the block runs, not the value being set, so it
                    // applies whatever state is current at that moment.
                    when (state) {
                        MediaActionButtonViewState.Normal -> reset()
                        MediaActionButtonViewState.Transferring -> {
                            hideSpinner()
                            hideGreenCheckMark()
                            showProgressBar()
                        }
                        MediaActionButtonViewState.Processing-> {
                            hideProgressBar()
                            hideGreenCheckMark()
                            showSpinner()
                        }
                        MediaActionButtonViewState.Ready -> {
                            hideSpinner()
                            hideProgressBar()
                            showGreenCheckIcon()
                        }
                    }
                }
            }
        }

    /**
     * A fraction for the progress bar; 0 means no progress.
     */
    var progress: Float = 0f
        set(value) {
            field = value
            runOnUiThread {
                // Zero is excluded so that hideProgressBar's reset to 0 does not switch the view
                // back to Transferring. Example: in Normal, progress = 0.4 sets Transferring,
                // shows the bar and then fills it to 0.4.
                if (progress != 0f && state != MediaActionButtonViewState.Transferring) {
                    state = MediaActionButtonViewState.Transferring
                }
                progressBar.setProgress(progress)
            }
        }

    private fun hideSpinner() {
        spinner.stopSpinning()
        spinner.visibility = View.INVISIBLE
    }

    private fun hideProgressBar() {
        // Going through the setter also clears the bar's drawn progress, not just the field.
        progress = 0f
        progressBar.visibility = View.INVISIBLE
    }

    private fun hideGreenCheckMark() {
        greenCheckIcon.visibility = View.INVISIBLE
    }

    private fun showProgressBar() {
        progressBar.visibility = View.VISIBLE
    }

    private fun showSpinner() {
        spinner.visibility = View.VISIBLE
        spinner.spin()
    }

    private fun showGreenCheckIcon() {
        greenCheckIcon.visibility = View.VISIBLE
    }
}

/*
 * Shows a dialog that cannot be cancelled, with an indeterminate progress bar beside a text
 * message, built in code rather than from a layout resource. The constructor builds the views and
 * the dialog but does not display them, so show() must be called. updateMessage() changes the text
 * while the dialog is open. dismiss() closes the dialog and drops both references, after which
 * show() and updateMessage() do nothing.
 */
package uk.co.lanbetro.gpstour.ui

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import uk.co.lanbetro.gpstour.ui.base.Density

/**
 * A modal message box with a throbber.
 */
class BlockingProgress(context: Context, message: String) {

    /**
     * Both fields are set in the constructor and cleared only by dismiss(), so null here means the
     * progress box has already been dismissed.
     */
    private var dialog: AlertDialog?
    private var textView: TextView?

    init {
        val layout = LinearLayout(context)
        val density = Density.fromDisplayMetrics(context)
        layout.orientation = LinearLayout.HORIZONTAL
        // The padding is converted once and reused for the layout's four sides and for the gap to
        // the right of the progress bar.
        val padding = density.dpToPixels(padding)
        layout.setPadding(padding, padding, padding, padding)
        layout.gravity = Gravity.CENTER

        val layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        layoutParams.gravity = Gravity.CENTER
        layout.layoutParams = layoutParams

        // It shares the layout's centred LayoutParams, and its right padding separates it from the
        // text.
        val progressBar = ProgressBar(context)
        progressBar.isIndeterminate = true
        progressBar.setPadding(0, 0, padding, 0)
        progressBar.layoutParams = layoutParams

        val textLayoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        textLayoutParams.gravity = Gravity.CENTER
        textView = TextView(context)
        textView!!.text = message
        textView!!.textSize = 17F
        textView!!.layoutParams = textLayoutParams

        layout.addView(progressBar)
        layout.addView(textView)

        val alertDialogBuilder = AlertDialog.Builder(context)
        // Because it is not cancellable, back presses and outside touches leave it open, and only
        // dismiss() closes it.
        alertDialogBuilder
            .setCancelable(false)
            .setView(layout)
        dialog = alertDialogBuilder.create()
    }

    fun show() {
        dialog?.show()
        // The existing window attributes are copied so that only width and height change, making
        // the dialog wrap its content instead of taking the default dialog width.
        val window = dialog?.window
        if (window != null) {
            val layoutParams = WindowManager.LayoutParams()
            layoutParams.copyFrom(window.attributes)
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            window.attributes = layoutParams
        }
    }

    fun dismiss() {
        // Clearing both references turns later calls to show(), dismiss() and updateMessage() into
        // no-ops.
        dialog?.dismiss()
        dialog = null
        textView = null
    }

    fun updateMessage(message: String) {
        textView?.text = message
    }

    companion object {
        /**
         * This value is in dp and is converted through Density before use.
         */
        const val padding = 30
    }
}

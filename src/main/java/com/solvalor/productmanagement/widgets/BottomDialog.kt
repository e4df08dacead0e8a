/*
 * The setters only store a title, a message and up to two buttons. show then inflates the layout
 * and builds a new bottom sheet from those values, so the setters must come before show. A change
 * made after show does not reach a sheet that is already open, and every call to show opens
 * another sheet.
 */
package com.solvalor.productmanagement.widgets

import android.content.Context
import android.support.design.widget.BottomSheetDialog
import android.view.LayoutInflater
import com.solvalor.productmanagement.R

/**
 * A title, a message and two buttons in a bottom sheet; each button hands the open sheet to its
 * listener, which decides whether to dismiss it.
 */
class BottomDialog(private val context: Context) {

    /**
     * Listeners receive this type, and a test recognises the prompt by checking the latest dialog
     * against it.
     */
    class dialogUI(context: Context) : BottomSheetDialog(context)

    private var title = ""
    private var message = ""
    private var positive: BottomButton? = null
    private var negative: BottomButton? = null

    companion object {
        class BottomButton(val text: String, val listener: ClickListener)

        interface ClickListener {
            fun onClick(dialog: BottomDialog.dialogUI)
        }
    }

    fun setTitle(title: String) {
        this.title = title
    }

    fun setMessage(message: String) {
        this.message = message
    }

    fun setPositiveButton(button: BottomButton) {
        positive = button
    }

    fun setNegativeButton(button: BottomButton) {
        negative = button
    }

    fun show() {
        val dialog = dialogUI(context)
        val view = LayoutInflater.from(context).inflate(R.layout.bottom_dialog, null, false)
        view.findViewById<RajTextView>(R.id.title).text = title
        view.findViewById<RajTextView>(R.id.message).text = message
        // Both buttons are always bound. A button that was never set gets null text, and its click
        // does nothing because the safe calls stop at the null.
        for ((id, button) in listOf(R.id.positive to positive, R.id.negative to negative)) {
            val b = view.findViewById<RajButton>(id)
            b.text = button?.text
            b.setOnClickListener { button?.listener?.onClick(dialog) }
        }
        dialog.setContentView(view)
        dialog.show()
    }
}

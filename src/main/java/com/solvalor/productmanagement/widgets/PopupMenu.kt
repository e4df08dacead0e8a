/*
 * Options are kept in the order they were added. Each showAt builds a new LinearLayout of text
 * items, wraps it in a focusable PopupWindow and anchors the window below the given view. The
 * option list and the orientation are read only when showAt runs, so they must be set before it.
 * Each item closes the popup before calling its option's listener, which therefore always runs
 * with the popup already gone.
 */
package com.solvalor.productmanagement.widgets

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow

/**
 * A small popup of icon-and-title options shown at a view; choosing an option runs its listener
 * and closes the popup. Options are laid out in a row unless the orientation is VERTICAL.
 */
class PopupMenu(private val context: Context) {

    enum class Orientation { VERTICAL, HORIZONTAL }

    private val options = ArrayList<Option>()
    private var orientation = Orientation.HORIZONTAL

    class Option(val iconRes: Int, val title: String) {
        private var listener: SelectListener? = null

        fun setSelectListener(listener: SelectListener) {
            this.listener = listener
        }

        interface SelectListener {
            fun onSelect()
        }

        /**
         * Internal, so only code in this module can fire the listener. With no listener set, a
         * click on the item just closes the popup.
         */
        internal fun select() {
            listener?.onSelect()
        }
    }

    fun setOrientation(orientation: Orientation) {
        this.orientation = orientation
    }

    fun addMenu(option: Option) {
        options.add(option)
    }

    fun showAt(view: View) {
        val list = LinearLayout(context)
        list.orientation = if (orientation == Orientation.VERTICAL) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        list.setBackgroundColor(Color.WHITE)
        val popup = PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        // Converts 12 dp to pixels; at density 2.0 this gives 24 px. The value serves as padding
        // on every side and as the gap between icon and text.
        val padding = (12 * context.resources.displayMetrics.density).toInt()
        for (option in options) {
            val item = RajTextView(context)
            item.text = option.title
            item.gravity = Gravity.CENTER_VERTICAL
            item.compoundDrawablePadding = padding
            item.setPadding(padding, padding, padding, padding)
            item.setTextColor(Color.DKGRAY)
            // The relative start slot puts the icon before the text in the current layout
            // direction. Passing 0 for the other slots leaves them without a drawable.
            item.setCompoundDrawablesRelativeWithIntrinsicBounds(option.iconRes, 0, 0, 0)
            // Dismissing first means a listener that opens another dialog or popup is not left
            // under this one.
            item.setOnClickListener {
                popup.dismiss()
                option.select()
            }
            list.addView(item)
        }
        popup.setBackgroundDrawable(ColorDrawable(Color.WHITE))
        popup.elevation = 8f
        popup.showAsDropDown(view)
    }
}

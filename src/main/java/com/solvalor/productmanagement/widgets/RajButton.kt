/*
 * Calls the shared setFont in init, so buttons inflated from XML and buttons built in code get the
 * same typeface.
 */
package com.solvalor.productmanagement.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.Button

/**
 * Button in the Solvalor face that matches its text style, like RajTextView.
 */
class RajButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = android.R.attr.buttonStyle) :
    Button(context, attrs, defStyle) {

    init {
        setFont(context)
    }
}

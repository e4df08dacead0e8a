/*
 * Calls the shared setFont in init, so every edit field, whether inflated or built in code, gets
 * the same typeface as the other widgets.
 */
package com.solvalor.productmanagement.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText

/**
 * EditText in the Solvalor face that matches its text style, like RajTextView.
 */
class RajEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = android.R.attr.editTextStyle) :
    EditText(context, attrs, defStyle) {

    init {
        setFont(context)
    }
}

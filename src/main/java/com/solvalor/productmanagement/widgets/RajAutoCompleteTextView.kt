/*
 * Calls the shared setFont in init, so every instance, whether inflated from XML or built in code,
 * gets that typeface and keeps the default autocomplete style.
 */
package com.solvalor.productmanagement.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.AutoCompleteTextView

/**
 * AutoCompleteTextView in the Solvalor face that matches its text style, like RajTextView.
 */
class RajAutoCompleteTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = android.R.attr.autoCompleteTextViewStyle) :
    AutoCompleteTextView(context, attrs, defStyle) {

    init {
        setFont(context)
    }
}

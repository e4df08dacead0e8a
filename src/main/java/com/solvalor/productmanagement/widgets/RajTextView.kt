package com.solvalor.productmanagement.widgets

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.TextView
import com.solvalor.productmanagement.Solvalor

class RajTextView : TextView {

    constructor(context: Context) : super(context) {
        setFont(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setFont(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        setFont(context)
    }
}

/**
 * Runs after the super constructor, so any textStyle from XML is already on the typeface. Each
 * style maps to the matching Solvalor face, and any other style gets REGULAR.
 */
internal fun TextView.setFont(context: Context) {
    if (typeface.style == Typeface.BOLD_ITALIC) {
        setTypeface(Solvalor.BOLD_ITALIC)
    } else if (typeface.style == Typeface.BOLD) {
        setTypeface(Solvalor.BOLD)
    } else if (typeface.style == Typeface.ITALIC) {
        setTypeface(Solvalor.ITALIC)
    } else {
        setTypeface(Solvalor.REGULAR)
    }
}

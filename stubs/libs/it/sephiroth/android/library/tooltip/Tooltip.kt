// Stand-in for the target-tooltip library (not served here), written from this app's one caller:
// a text popup at a side of an anchor view, closed by a touch as its close policy says or after
// its duration. Only the members the app calls.
package it.sephiroth.android.library.tooltip

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

object Tooltip {

    enum class Gravity { LEFT, RIGHT, TOP, BOTTOM, CENTER }

    class AnimationBuilder {
        companion object {
            @JvmField
            val DEFAULT = AnimationBuilder()
        }
    }

    class ClosePolicy {
        var inside = false
        var outside = false

        /** touch: a touch inside closes the tooltip; consume: the touch goes no further. */
        fun insidePolicy(touch: Boolean, consume: Boolean): ClosePolicy {
            // The consume flag is ignored here: the touch interceptor always returns false, so a
            // touch is never consumed, whatever the caller asks for.
            inside = touch
            return this
        }

        fun outsidePolicy(touch: Boolean, consume: Boolean): ClosePolicy {
            outside = touch
            return this
        }
    }

    class Builder(val id: Int) {
        internal var anchor: View? = null
        internal var gravity = Gravity.TOP
        internal var policy = ClosePolicy()
        internal var duration = 0L
        internal var activateDelay = 0L
        internal var showDelay = 0L
        internal var text: CharSequence = ""
        internal var maxWidth = 0
        internal var arrow = false
        internal var overlay = false
        internal var typeface: Typeface? = null

        fun anchor(view: View, gravity: Gravity) = apply { anchor = view; this.gravity = gravity }
        fun closePolicy(policy: ClosePolicy, duration: Long) = apply { this.policy = policy; this.duration = duration }
        fun activateDelay(ms: Long) = apply { activateDelay = ms }
        fun showDelay(ms: Long) = apply { showDelay = ms }
        fun text(text: CharSequence) = apply { this.text = text }
        fun maxWidth(px: Int) = apply { maxWidth = px }
        fun withArrow(show: Boolean) = apply { arrow = show }
        fun withOverlay(show: Boolean) = apply { overlay = show }
        fun typeface(face: Typeface?) = apply { typeface = face }
        /**
         * The animation is dropped, so the tooltip never floats, unlike the library, which
         * animates the shown tooltip with the given builder.
         */
        fun floatingAnimation(animation: AnimationBuilder) = this
        fun build() = this
    }

    fun make(context: Context?, builder: Builder) = TooltipView(context!!, builder)

    class TooltipView(context: Context, private val builder: Builder) {
        private val text = TextView(context)
        private val popup = PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        private var shownAt = 0L

        init {
            // The arrow is a text character above or below the message, and LEFT and RIGHT get
            // none, while the library draws an arrow shape pointing at the anchor.
            val arrow = when (builder.gravity) { Gravity.TOP -> "\n▼"; Gravity.BOTTOM -> "▲\n"; else -> "" }
            text.text = if (!builder.arrow) builder.text else if (builder.gravity == Gravity.BOTTOM) arrow + builder.text else builder.text.toString() + arrow
            text.gravity = android.view.Gravity.CENTER
            if (builder.maxWidth > 0) text.maxWidth = builder.maxWidth
            text.setTypeface(builder.typeface)
            text.setTextColor(Color.WHITE)
            text.setPadding(24, 16, 24, 16)
            popup.setBackgroundDrawable(ColorDrawable(if (builder.overlay) 0xE0303030.toInt() else Color.DKGRAY))
            popup.isOutsideTouchable = builder.policy.outside
            popup.setTouchInterceptor { _, _ ->
                val active = SystemClock.uptimeMillis() - shownAt >= builder.activateDelay
                if (active && builder.policy.inside) popup.dismiss()
                false
            }
        }

        fun show() {
            val anchor = builder.anchor ?: return
            anchor.postDelayed({
                if (!anchor.isAttachedToWindow) return@postDelayed
                text.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
                val x = when (builder.gravity) {
                    Gravity.LEFT -> -text.measuredWidth
                    Gravity.RIGHT -> anchor.width
                    else -> (anchor.width - text.measuredWidth) / 2
                }
                val y = when (builder.gravity) {
                    Gravity.TOP -> -anchor.height - text.measuredHeight
                    Gravity.BOTTOM -> 0
                    else -> -(anchor.height + text.measuredHeight) / 2
                }
                popup.showAsDropDown(anchor, x, y)
                shownAt = SystemClock.uptimeMillis()
                if (builder.duration > 0) anchor.postDelayed({ popup.dismiss() }, builder.duration)
            }, builder.showDelay)
        }
    }
}

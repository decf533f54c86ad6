// Stand-in for the UI compat library's theme colour helpers.
package tint

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import kotlin.math.roundToInt

object ThemeUtils {
    @JvmField val DISABLED_STATE_SET = intArrayOf(-android.R.attr.state_enabled)
    @JvmField val PRESSED_STATE_SET = intArrayOf(android.R.attr.state_pressed)
    @JvmField val FOCUSED_STATE_SET = intArrayOf(android.R.attr.state_focused)
    @JvmField val CHECKED_STATE_SET = intArrayOf(android.R.attr.state_checked)
    @JvmField val EMPTY_STATE_SET = IntArray(0)

    fun getThemeAttrColor(context: Context, attr: Int): Int {
        val values = context.obtainStyledAttributes(intArrayOf(attr))
        try {
            return values.getColor(0, 0)
        } finally {
            values.recycle()
        }
    }

    /** The theme's colour list for [attr], or null when the theme leaves it unset. */
    fun getThemeAttrColorStateList(context: Context, attr: Int): ColorStateList? {
        val values = context.obtainStyledAttributes(intArrayOf(attr))
        try {
            return values.getColorStateList(0)
        } finally {
            values.recycle()
        }
    }

    /** The theme colour of [attr] at the theme's android:disabledAlpha. */
    fun getDisabledThemeAttrColor(context: Context, attr: Int): Int {
        val color = getThemeAttrColor(context, attr)
        val values = context.obtainStyledAttributes(intArrayOf(android.R.attr.disabledAlpha))
        try {
            val alpha = (Color.alpha(color) * values.getFloat(0, 1f)).roundToInt()
            return (color and 0xFFFFFF) or (alpha shl 24)
        } finally {
            values.recycle()
        }
    }
}

// Stand-in for the UI compat library's theme colour helpers.
package tint

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.Color
import kotlin.math.roundToInt

object ThemeUtils {
    @JvmField val DISABLED_STATE_SET = intArrayOf(-android.R.attr.state_enabled)
    @JvmField val PRESSED_STATE_SET = intArrayOf(android.R.attr.state_pressed)
    @JvmField val FOCUSED_STATE_SET = intArrayOf(android.R.attr.state_focused)
    @JvmField val CHECKED_STATE_SET = intArrayOf(android.R.attr.state_checked)
    @JvmField val EMPTY_STATE_SET = IntArray(0)

    fun getThemeAttrColor(context: Context, attr: Int): Int = readAttr(context, attr) { it.getColor(0, 0) }

    /** The theme's colour list for [attr], or null when the theme leaves it unset. */
    fun getThemeAttrColorStateList(context: Context, attr: Int): ColorStateList? =
        readAttr(context, attr) { it.getColorStateList(0) }

    /** The theme colour of [attr] at the theme's android:disabledAlpha. */
    fun getDisabledThemeAttrColor(context: Context, attr: Int): Int {
        val color = getThemeAttrColor(context, attr)
        val alpha = (Color.alpha(color) * readAttr(context, android.R.attr.disabledAlpha) { it.getFloat(0, 1f) }).roundToInt()
        return (color and 0xFFFFFF) or (alpha shl 24)
    }

    private inline fun <T> readAttr(context: Context, attr: Int, read: (TypedArray) -> T): T {
        val values = context.obtainStyledAttributes(intArrayOf(attr))
        try {
            return read(values)
        } finally {
            values.recycle()
        }
    }
}

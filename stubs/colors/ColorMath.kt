// Stand-in for the UI compat library's colour arithmetic.
package colors

import android.graphics.Color

object ColorMath {
    /** [foreground] laid over [background] by its alpha. */
    fun composite(foreground: Int, background: Int): Int {
        val foregroundAlpha = Color.alpha(foreground)
        val backgroundAlpha = Color.alpha(background)
        val alpha = 255 - (255 - foregroundAlpha) * (255 - backgroundAlpha) / 255
        fun channel(front: Int, back: Int): Int =
            if (alpha == 0) 0 else (front * foregroundAlpha * 255 + back * backgroundAlpha * (255 - foregroundAlpha)) / (alpha * 255)
        return Color.argb(
            alpha,
            channel(Color.red(foreground), Color.red(background)),
            channel(Color.green(foreground), Color.green(background)),
            channel(Color.blue(foreground), Color.blue(background)),
        )
    }
}

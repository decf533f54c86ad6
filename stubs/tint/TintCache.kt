// Stand-ins for the UI compat library's tint helpers: the default mode, the colour-filter cache
// and the check before a drawable is mutated.
package tint

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable

object TintCache {
    @JvmField
    val DEFAULT_MODE = PorterDuff.Mode.SRC_IN
}

object TintColorFilterCache {
    private val filters = HashMap<Pair<Int, PorterDuff.Mode>, PorterDuffColorFilter>()

    /** One filter per colour and mode; callers hold the TintCache lock. */
    fun getFilter(color: Int, mode: PorterDuff.Mode): PorterDuffColorFilter =
        filters.getOrPut(color to mode) { PorterDuffColorFilter(color, mode) }
}

object DrawableUtils {
    /** A drawable can be mutated away from others only when it has a constant state to share. */
    fun canSafelyMutate(drawable: Drawable): Boolean = drawable.constantState != null
}

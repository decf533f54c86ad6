// Stand-in for the media library's utilities.
package util

import android.os.Build
import java.math.BigDecimal
import java.math.RoundingMode

object MediaUtil {
    /** A line describing the device. */
    val DEVICE_INFO: String = "${Build.DEVICE}, ${Build.MODEL}, ${Build.MANUFACTURER}, ${Build.VERSION.SDK_INT}"

    /** value × multiplier ÷ divisor, computed exactly and rounded by [roundingMode]. */
    fun scaleLargeValue(value: Long, multiplier: Long, divisor: Long, roundingMode: RoundingMode): Long =
        BigDecimal.valueOf(value).multiply(BigDecimal.valueOf(multiplier))
            .divide(BigDecimal.valueOf(divisor), 0, roundingMode).toLong()
}

// Stand-in for the media library's utilities.
package util

import java.math.BigDecimal
import java.math.RoundingMode

object MediaUtil {
    /** value × multiplier ÷ divisor, computed exactly and rounded by [roundingMode]. */
    fun scaleLargeValue(value: Long, multiplier: Long, divisor: Long, roundingMode: RoundingMode): Long =
        BigDecimal.valueOf(value).multiply(BigDecimal.valueOf(multiplier))
            .divide(BigDecimal.valueOf(divisor), 0, roundingMode).toLong()
}

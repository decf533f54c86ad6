// Stand-in for the UI compat library's API 28 text calls.
package compat

import android.icu.text.DecimalFormatSymbols
import android.text.PrecomputedText
import android.widget.TextView

object TextApi28 {
    fun getTextMetricsParams(textView: TextView): PrecomputedText.Params = textView.textMetricsParams

    fun getDigitStrings(symbols: DecimalFormatSymbols): Array<String> = symbols.digitStrings

    fun setFirstBaselineToTopHeight(textView: TextView, firstBaselineToTopHeight: Int) {
        textView.firstBaselineToTopHeight = firstBaselineToTopHeight
    }
}

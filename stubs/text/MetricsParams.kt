// Stand-in for the UI compat library's text metrics parameters.
package text

import android.text.PrecomputedText
import android.text.TextDirectionHeuristic
import android.text.TextPaint

/**
 * Equality here is by identity, unlike the library's Params, which compares the paint, text
 * direction and line-break settings.
 */
class MetricsParams(
    val textPaint: TextPaint,
    val textDirection: TextDirectionHeuristic,
    val breakStrategy: Int,
    val hyphenationFrequency: Int,
) {
    constructor(params: PrecomputedText.Params) :
        this(params.textPaint, params.textDirection, params.breakStrategy, params.hyphenationFrequency)
}

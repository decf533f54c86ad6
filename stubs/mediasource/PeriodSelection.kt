// Stand-in for the media library's period id: a period, its ad position and the next ad group.
package mediasource

data class PeriodSelection(
    val periodUid: Any,
    val adGroupIndex: Int,
    val adIndexInAdGroup: Int,
    val nextAdGroupIndex: Int,
)

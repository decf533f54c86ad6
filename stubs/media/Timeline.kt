// Stand-ins for the media player's timeline: a list of periods, each with its ad group times.
package media

interface Player

class TimelinePeriod(
    var uid: Any? = null,
    var positionInWindowUs: Long = 0,
    var adGroupTimesUs: LongArray = LongArray(0),
) {
    /** The first ad group after [positionUs], or -1 when there is none. */
    fun getAdGroupIndexAfterPositionUs(positionUs: Long): Int = adGroupTimesUs.indexOfFirst { it > positionUs }
}

class Timeline(private val periods: List<TimelinePeriod>) {
    fun isEmpty(): Boolean = periods.isEmpty()

    fun getIndexOfPeriod(uid: Any?): Int = periods.indexOfFirst { it.uid == uid }

    fun getUidOfPeriod(index: Int): Any? = periods[index].uid

    /** Fills [period] with the period at [index]; its uid only when [setIds]. */
    fun getPeriod(index: Int, period: TimelinePeriod, setIds: Boolean): TimelinePeriod {
        val source = periods[index]
        period.uid = if (setIds) source.uid else null
        period.positionInWindowUs = source.positionInWindowUs
        period.adGroupTimesUs = source.adGroupTimesUs
        return period
    }
}

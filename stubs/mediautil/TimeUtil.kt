// Stand-in for the media library's time conversion.
package mediautil

object TimeUtil {
    fun msToUs(timeMs: Long): Long = timeMs * 1000
}

// Stand-in for the media library's state checks.
package checks

object Checks {
    fun <T> checkStateNotNull(value: T?, message: String): T = value ?: throw IllegalStateException(message)
}

// Stand-ins for the coroutine library's job states.
package job

class FailedCompletion(val cause: Throwable, val handled: Boolean)

object JobStates {
    @JvmField
    val COMPLETING_WAITING_CHILDREN = Any()

    /** No state is boxed here, so the state is its own value. */
    fun unboxState(state: Any?): Any? = state
}

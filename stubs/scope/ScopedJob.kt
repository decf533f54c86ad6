// Stand-in for the coroutine library's scoped job: it completes once.
package scope

class ScopedJob {
    private var completed = false

    /** Completes the job with [proposed] and returns that state; a job completes only once. */
    fun makeCompletingOnce(proposed: Any?): Any? {
        check(!completed) { "Job is already complete" }
        completed = true
        return proposed
    }
}

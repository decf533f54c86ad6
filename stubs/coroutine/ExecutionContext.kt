// Stand-ins for the coroutine library's context types: a context, its elements and their keys.
package coroutine

interface ExecutionContext

interface ElementKey

interface ContextElement : ExecutionContext {
    fun getKey(): ElementKey
}

class EmptyExecutionContext private constructor() : ExecutionContext {
    companion object {
        @JvmField
        val INSTANCE = EmptyExecutionContext()
    }
}

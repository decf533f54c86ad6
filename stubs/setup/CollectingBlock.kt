// Stand-ins for the test-setup library's clean-up collection: a block that gathers the clean-ups
// and the runner that runs it.
package setup

class CollectingBlock(
    private val list: List<Any?>?,
    private val cleanUps: ArrayList<suspend () -> Unit>,
    val continuation: Any?,
) : Runnable {
    override fun run() {
        list?.forEach {
            @Suppress("UNCHECKED_CAST")
            cleanUps.add(it as suspend () -> Unit)
        }
    }
}

class BlockRunner {
    suspend fun runBlock(block: CollectingBlock) = block.run()
}

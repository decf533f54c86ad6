// Stand-ins for the collections library's immutable list and map.
package collect

class FrozenList private constructor(private val items: List<Any?>) {
    val count: Int get() = items.size

    fun get(index: Int): Any? = items[index]

    class Builder {
        private val items = ArrayList<Any?>()

        /**
         * Keeps nulls; Guava's ImmutableList builder throws on a null element.
         */
        fun addAll(list: List<*>): Builder = apply { items.addAll(list) }

        fun build(): FrozenList = FrozenList(items.toList())
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}

object ArrayFrozenList {
    val EMPTY: List<Any?> = emptyList()
}

object FrozenMap {
    val EMPTY: Map<String, String> = emptyMap()
}

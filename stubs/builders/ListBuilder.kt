// Stand-in for the collections library's immutable-map builder.
package builders

import java.util.Collections

class ListBuilder(expectedSize: Int, @Suppress("UNUSED_PARAMETER") growth: Int) {
    private val entries = ArrayList<Pair<Any?, Any?>>(expectedSize)

    fun put(key: Any?, value: Any?): ListBuilder = apply { entries.add(key to value) }

    /** An unmodifiable map of the entries; a repeated key throws when [throwOnDuplicate], else the last wins. */
    fun build(throwOnDuplicate: Boolean): Map<Any?, Any?> {
        val map = LinkedHashMap<Any?, Any?>()
        for ((key, value) in entries) {
            require(!throwOnDuplicate || !map.containsKey(key)) { "Multiple entries with same key: $key" }
            map[key] = value
        }
        return Collections.unmodifiableMap(map)
    }
}

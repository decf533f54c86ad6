// Stand-ins for the collections library's immutable map and list: Kotlin's own types serve.
package immutables

typealias ItemMap<K, V> = Map<K, V>

typealias SelectionList<E> = List<E>

// Stand-in for the preferences protobuf runtime's immutable byte string.
package androidx.datastore.preferences.protobuf

class g_2(bytes: ByteArray) {
    private val bytes = bytes.copyOf()

    fun size(): Int = bytes.size

    fun b(index: Int): Byte = bytes[index]
}

// Stand-in for the media library's parsable byte array: a big-endian reader with a position.
package util

class ByteReader(private val data: ByteArray) {
    private var position = 0

    fun setPosition(position: Int) {
        require(position in 0..data.size)
        this.position = position
    }

    fun bytesLeft(): Int = data.size - position

    fun readUnsignedByte(): Int = data[position++].toInt() and 0xFF

    fun readInt(): Int =
        (readUnsignedByte() shl 24) or (readUnsignedByte() shl 16) or (readUnsignedByte() shl 8) or readUnsignedByte()

    fun readBytes(dest: ByteArray, offset: Int, length: Int) {
        System.arraycopy(data, position, dest, offset, length)
        position += length
    }
}

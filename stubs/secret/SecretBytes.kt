// Stand-in for the crypto library's secret key bytes.
package secret

class SecretBytes(bytes: ByteArray) {
    private val bytes = bytes.copyOf()

    fun toByteArray(): ByteArray = bytes.copyOf()
}

// Stand-in for the crypto library's software AES-CMAC primitive: it holds the key.
package cmac

import mac.MacPrimitive

class SoftwareCmac(key: ByteArray) : MacPrimitive {
    val key: ByteArray = key.copyOf()
}

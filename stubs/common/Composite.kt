// Stand-in for the secure-storage and crypto libraries' pair holder: a kind and two values.
// (keyBytes, provider) is the provider-backed CMAC; (11, fallback, providerMac) pairs it with its fallback.
package common

import mac.MacPrimitive

class Composite(val kind: Int, val first: Any?, val second: Any?) : MacPrimitive {
    constructor(first: Any?, second: Any?) : this(0, first, second)
}

// Stand-in for the crypto library's Conscrypt lookup.
package provider

import java.security.Provider
import java.security.Security

object ConscryptLoader {
    /** The installed JCE provider named "Conscrypt", or null when there is none. */
    fun loadProvider(): Provider? = Security.getProvider("Conscrypt")
}

// Stand-in for the media library's URI resolution (RFC 3986, handed on to java.net.URI).
package util

import android.net.Uri
import java.net.URI

object UriResolver {
    fun resolveToUri(base: String, reference: String): Uri = Uri.parse(URI(base).resolve(reference).toString())
}

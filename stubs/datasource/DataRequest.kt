// Stand-ins for the media library's data request and readable source.
package datasource

import android.net.Uri
import java.io.IOException

class DataRequest(
    val uri: Uri,
    val httpMethod: Int,
    val httpBody: ByteArray?,
    val headers: Map<String, String>,
    val position: Long,
    val length: Long,
    val key: String?,
    val flags: Int,
)

interface ReadableSource {
    @Throws(IOException::class)
    fun close()
}

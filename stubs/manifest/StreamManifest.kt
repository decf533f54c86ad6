// Stand-ins for the media library's streaming-manifest entries.
package manifest

class StreamBaseUrl(val url: String)

class StreamRepresentation(val baseUrls: List<StreamBaseUrl>, private val cacheKey: String?) {
    fun getCacheKey(): String? = cacheKey
}

class UriRange(val referenceUri: String, val start: Long, val length: Long)

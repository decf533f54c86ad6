// Stand-ins for the media library's track format, its builder and MIME type helper.
package media

class FormatBuilder {
    var sampleMimeType: String? = null
}

class TrackFormat(builder: FormatBuilder) {
    val sampleMimeType: String? = builder.sampleMimeType
}

object MimeTypeUtil {
    /** The canonical spelling: trimmed, lower case. */
    fun normalizeMimeType(mimeType: String?): String? = mimeType?.trim()?.lowercase()
}

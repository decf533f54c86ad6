// Stand-in for the media library's decoder lookup, handed on to android.media.MediaCodecList.
package codec

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecList
import media.TrackFormat

class CodecInfo(val name: String, val capabilities: CodecCapabilities)

class CodecQueryException(cause: Throwable) : Exception(cause)

object CodecLookup {
    /** The decoders of [mimeType]; with secure or tunneling, only those with that feature. */
    fun getDecoderInfos(mimeType: String, secure: Boolean, tunneling: Boolean): List<CodecInfo> {
        try {
            return MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos
                .filter { !it.isEncoder }
                .mapNotNull { info ->
                    val type = info.supportedTypes.firstOrNull { it.equals(mimeType, ignoreCase = true) }
                        ?: return@mapNotNull null
                    val capabilities = info.getCapabilitiesForType(type)
                    if (secure && !capabilities.isFeatureSupported(CodecCapabilities.FEATURE_SecurePlayback) ||
                        tunneling && !capabilities.isFeatureSupported(CodecCapabilities.FEATURE_TunneledPlayback)
                    ) null else CodecInfo(info.name, capabilities)
                }
        } catch (e: RuntimeException) {
            throw CodecQueryException(e)
        }
    }

    /** The other decoder type that can play the format; a plain sample type has none. */
    fun getAlternativeMimeType(format: TrackFormat): String? = null
}

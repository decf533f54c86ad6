// Stand-in for the media library's performance-point check: the target is 720p at 60 fps.
package media

import android.media.MediaCodecInfo.VideoCapabilities.PerformancePoint

object PerformancePointHelper {
    private var target: PerformancePoint? = null

    fun prepare() {
        if (target == null) target = PerformancePoint(1280, 720, 60)
    }

    fun createTargetPoint(): PerformancePoint = target!!
}

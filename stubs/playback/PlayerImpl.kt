// Plain stand-in for the media player: the state that the period tracking reads, set by its owner.
package playback

import media.Player
import media.Timeline

class PlayerImpl(var currentTimeline: Timeline) : Player {
    var currentPeriodIndex = 0
    var isPlayingAd = false
    var contentPosition = 0L
    var currentAdGroupIndex = -1
    var currentAdIndexInAdGroup = -1
}

package com.ll100.leaf.ui.common.speakable

import com.ll100.leaf.utils.PlaybackState

interface SpeakablePlayer {

    fun pause()
    fun resume()
    /**
     * Playback position, or null if the player has none.
     */
    fun currentTime(): Double?

    fun volumes(): d.a.v.b_2<Double>
    /**
     * Shared stream of play, pause and end states.
     */
    fun playbackEvents(): d.a.r.a_2<PlaybackState>

    fun progress(): d.a.v.b_2<Int>
    fun statusText(): d.a.v.b_2<String>

    fun start()
}

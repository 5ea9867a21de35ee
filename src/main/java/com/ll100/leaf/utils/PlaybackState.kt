/*
 * The states an AudioPlayer reports through its state property; the footer's play button checks
 * them.
 */
package com.ll100.leaf.utils

/**
 * States an AudioPlayer goes through: PENDING until a source is prepared, then PREPARED, PLAYING,
 * PAUSED and finally ENDED when playback completes.
 */
enum class PlaybackState {
    PENDING,
    PREPARED,
    PLAYING,
    PAUSED,
    ENDED
}

package com.ll100.leaf.ui.common.speakable

import com.ll100.leaf.utils.PlaybackState
import d.a.p.h_2

/**
 * Maps a playback state to true only for PLAYING.
 */
internal class PlayingFilter : h_2<PlaybackState, Boolean> {
  companion object {
    val PLAYING_FILTER = PlayingFilter()
  }

  override fun apply(playbackState: PlaybackState): Boolean {
    return playbackState == PlaybackState.PLAYING
  }
}

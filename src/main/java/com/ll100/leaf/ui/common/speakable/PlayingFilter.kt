/*
 * Rx mapper that turns a PlaybackState into true for PLAYING and false for any other state, shared
 * through one PLAYING_FILTER instance.
 */
package com.ll100.leaf.ui.common.speakable

import com.ll100.leaf.utils.PlaybackState
import io.reactivex.functions.Function

internal class PlayingFilter : Function<PlaybackState, Boolean> {
  companion object {
    val PLAYING_FILTER = PlayingFilter()
  }

  override fun apply(playbackState: PlaybackState): Boolean {
    return playbackState == PlaybackState.PLAYING
  }
}

package com.ll100.leaf.ui.common.speakable

import d.a.e_2
import d.a.v.b_2

/**
 * Playback of one speakable item, exposing progress from 0 to 100 and a playing flag.
 */
interface SpeakablePlayback {
  fun pause()
  fun resume()
  fun start()
  fun finish()
  val progress: b_2<Int>
  val playing: e_2<Boolean>
}

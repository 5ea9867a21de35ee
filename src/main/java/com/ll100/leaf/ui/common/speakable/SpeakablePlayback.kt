/*
 * Contract for a controllable sentence playback. progress emits percentages, and playing emits
 * whether audio is currently playing.
 */
package com.ll100.leaf.ui.common.speakable

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

interface SpeakablePlayback {
  fun pause()
  fun resume()
  fun start()
  fun finish()
  val progress: PublishSubject<Int>
  val playing: Observable<Boolean>
}

/*
 * Contract for a player that plays timed audio, exposes pause, resume and position, and streams
 * volumes, playback events, entry index and status.
 */
package com.ll100.leaf.ui.common.speakable

import com.ll100.leaf.utils.PlaybackState
import io.reactivex.observables.ConnectableObservable
import io.reactivex.subjects.PublishSubject

interface SpeakablePlayer {

    fun pause()
    fun resume()
    fun currentTime(): Double?

    fun volumes(): PublishSubject<Double>
    fun playbackEvents(): ConnectableObservable<PlaybackState>

    fun progress(): PublishSubject<Int>
    fun statusText(): PublishSubject<String>

    fun start()
}

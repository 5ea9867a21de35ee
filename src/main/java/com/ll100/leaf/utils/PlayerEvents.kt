/*
 * Adapts AudioPlayer's subjects into main-thread streams for the UI. Event streams finish after
 * ENDED, and the until-ended time stream stops when an ENDED event arrives. The subjects are read
 * when the method is called, so after stop replaces them, callers must subscribe again.
 */
package com.ll100.leaf.utils

import io.reactivex.BackpressureStrategy
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Predicate

object PlayerEvents {

    // Emits player events up to and including ENDED
    fun observeEvents(audioPlayer: AudioPlayer): Observable<PlaybackState> {
        return audioPlayer.eventSubject.observeOn(AndroidSchedulers.mainThread())
            .takeUntil(EndedFilter)
    }

    fun observeEventsOf(audioPlayer: AudioPlayer, vararg only: PlaybackState): Observable<PlaybackState> {
        return observeEvents(audioPlayer).filter(EventSetFilter(only))
    }

    fun observeTimeUpdate(audioPlayer: AudioPlayer): Observable<Double> {
        return audioPlayer.timeUpdateSubject.toFlowable(BackpressureStrategy.DROP).toObservable()
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun observeTimeUpdateUntilEnded(audioPlayer: AudioPlayer): Observable<Double> {
        // eventSubject is a PublishSubject, so an ENDED posted before this subscription is not
        // seen; take(1) ends the limiter at the first ENDED.
        val limit = observeEventsOf(audioPlayer, PlaybackState.ENDED).take(1)

        return observeTimeUpdate(audioPlayer).takeUntil(limit)
    }

    private object EndedFilter : Predicate<PlaybackState> {
        override fun test(event: PlaybackState): Boolean {
            return event == PlaybackState.ENDED
        }
    }

    private class EventSetFilter(private val only: Array<out PlaybackState>) : Predicate<PlaybackState> {
        override fun test(playerEvent: PlaybackState): Boolean {
            return listOf(*only).contains(playerEvent)
        }
    }
}

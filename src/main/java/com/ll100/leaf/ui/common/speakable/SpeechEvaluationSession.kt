/*
 * Records one timed item through a SpeechRecorder and reports progress as a percentage of a time
 * limit set at 1.5 times the item's duration. start() launches a 100 ms ticker, hooks the
 * recorder's volume and start callbacks, and returns the evaluation observable. When the ticker
 * passes the limit it completes and calls stopRecording. stopRecording disposes the ticker, emits
 * 100, completes progress and stops the recorder, so it depends on start() having set the
 * disposable.
 */
package com.ll100.leaf.ui.common.speakable

import com.ll100.leaf.model.TimedContent
import com.ll100.leaf.vendor.speech.SpeechRecorder
import com.ll100.leaf.vendor.speech.Utterance
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import io.reactivex.subjects.PublishSubject
import java.math.BigDecimal
import java.util.concurrent.TimeUnit

class SpeechEvaluationSession(
    private val speakableItem: TimedContent,
    private val skEgnEvaluator: SpeechRecorder,
    private val lenient: Boolean,
    private val sentenceIndex: Int,
    private val precision: BigDecimal
) : EvaluationSession {

    /**
     * Assigned only in start(); disposeTimer dereferences it with !!, so stopping before start
     * throws.
     */
    private var disposable: Disposable? = null

    // Recording is stopped once 1.5 times the item's duration has elapsed
    private val durationLimit = speakableItem.duration!! * 1.5
    /**
     * Example: with a duration of 4.0, the limit is 6.0.
     */
    private val progressSubject = PublishSubject.create<Int>()
    private val volumeSubject = PublishSubject.create<Double>()

    override fun progress(): PublishSubject<Int> {
        return progressSubject
    }

    override fun volumes(): PublishSubject<Double> {
        return volumeSubject
    }

    private fun disposeTimer() {
        disposable!!.dispose()
    }

    /**
     * Touches only the ticker and the progress stream, not the recorder. Repeat calls are harmless
     * because disposing twice does nothing and a completed PublishSubject ignores further events.
     */
    private fun stopRecording2() {
        disposeTimer()
        progressSubject.onNext(100)
        progressSubject.onComplete()
    }

    override fun stopRecording() {
        stopRecording2()
        skEgnEvaluator.stopRecording()
    }

    fun start(): Observable<Utterance> {
        // Example with a limit of 6.0: tick 30 maps to 3.0 seconds, giving 50. takeUntil still
        // emits the first value past the limit, so 6.1 gives 101 before completion triggers
        // stopRecording.
        disposable = Observable.interval(100L, TimeUnit.MILLISECONDS)
            .map(ElapsedSecondsMapper)
            .takeUntil(Predicate<Double> { elapsed -> elapsed > durationLimit })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<Double> { progress ->
                progressSubject.onNext((100 * (progress / durationLimit)).toInt())
            }, IgnoreError, Action { stopRecording() })

        skEgnEvaluator.setRecordListener(object : SpeechRecorder.RecordListener {
            override fun onVolumeChanged(volume: Double) {
                volumeSubject.onNext(volume)
            }

            // As soon as the recorder reports its start, the ticker is disposed and progress is
            // set to 100 and completed.
            override fun onStart() {
                stopRecording2()
            }
        })

        // An evaluation error also stops the ticker and the recorder. The error still reaches the
        // caller's subscriber.
        return skEgnEvaluator
            .evaluateSentence(speakableItem.content!!, lenient, sentenceIndex, precision)
            .doOnError(Consumer<Throwable> { stopRecording() })
    }

    private object IgnoreError : Consumer<Throwable> {
        override fun accept(t: Throwable) {
        }
    }

    /**
     * interval counts ticks from 0, and each tick is 100 ms, so dividing by 10 gives elapsed
     * seconds: tick 15 is 1.5 seconds.
     */
    private object ElapsedSecondsMapper : Function<Long, Double> {
        override fun apply(times: Long): Double {
            return times / 10.0
        }
    }
}

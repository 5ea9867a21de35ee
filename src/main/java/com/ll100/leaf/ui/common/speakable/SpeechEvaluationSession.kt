package com.ll100.leaf.ui.common.speakable

import com.ll100.leaf.model.TimedContent
import com.ll100.leaf.vendor.speech.SpeechRecorder
import com.ll100.leaf.vendor.speech.Utterance
import java.math.BigDecimal
import java.util.concurrent.TimeUnit

class SpeechEvaluationSession(
    private val speakableItem: TimedContent,
    private val skEgnEvaluator: SpeechRecorder,
    private val lenient: Boolean,
    private val sentenceIndex: Int,
    private val precision: BigDecimal
) : EvaluationSession {

    private var disposable: d.a.o.b_2? = null

    // Recording is stopped once 1.5 times the item's duration has elapsed
    private val durationLimit = speakableItem.duration!! * 1.5
    private val progressSubject = d.a.v.b_2.h<Int>()
    private val volumeSubject = d.a.v.b_2.h<Double>()

    override fun progress(): d.a.v.b_2<Int> {
        return progressSubject
    }

    override fun volumes(): d.a.v.b_2<Double> {
        return volumeSubject
    }

    private fun disposeTimer() {
        // Assumes start() has already created the timer; calling this earlier throws.
        disposable!!.dispose()
    }

    private fun stopRecording2() {
        disposeTimer()
        // Forces the bar to 100 even when stopped early, then completes so subscribers can switch
        // to processing.
        progressSubject.a(100)
        progressSubject.onComplete()
    }

    override fun stopRecording() {
        stopRecording2()
        skEgnEvaluator.stopRecording()
    }

    fun start(): d.a.e_2<Utterance> {
        // Ticks every 100 ms; the mapper turns tick counts into seconds, so tick 25 is 2.5
        // seconds.
        disposable = d.a.e_2.e(100L, TimeUnit.MILLISECONDS)
            .c(ElapsedSecondsMapper)
            .b { elapsed -> elapsed > durationLimit }
            .a(d.a.n.c.a_2.a())
            .a(d.a.p.d_2<Double> { progress ->
                progressSubject.a((100 * (progress / durationLimit)).toInt())
            }, IgnoreError, d.a.p.a_2 { stopRecording() })

        skEgnEvaluator.setRecordListener(object : SpeechRecorder.RecordListener {
            override fun onVolumeChanged(volume: Double) {
                volumeSubject.a(volume)
            }

            // Called from onStart, this ends the progress stream and disposes the timer.
            override fun onStart() {
                stopRecording2()
            }
        })

        return skEgnEvaluator
            .start(speakableItem.content!!, lenient, sentenceIndex, precision)
            .a(d.a.p.d_2<Throwable> { stopRecording() })
    }

    private object IgnoreError : d.a.p.d_2<Throwable> {
        override fun a(t: Throwable) {
        }
    }

    private object ElapsedSecondsMapper : d.a.p.h_2<Long, Double> {
        override fun apply(times: Long): Double {
            // Ten 100 ms ticks make one second.
            return times / 10.0
        }
    }
}

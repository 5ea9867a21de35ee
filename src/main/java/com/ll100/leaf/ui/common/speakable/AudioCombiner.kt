/*
 * Turns each timed item into an AudioRecord and lays the recordings end to end on one timeline.
 * Each record pairs the item's original position, time and duration with the matching recording.
 * combineAudioFile builds the records one by one in item order, and scan chains their start times.
 * The collected list reaches the emitter only after the session's combineM4a call succeeds. Errors
 * from either stage go to the same emitter.
 */
package com.ll100.leaf.ui.common.speakable

import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import com.ll100.leaf.model.AudioRecord
import com.ll100.leaf.model.TimedContent
import com.ll100.leaf.vendor.speech.RecordingSession
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.File

class AudioCombiner(val speakableItems: List<TimedContent>,
                    val skEgnResult: RecordingSession,
                    val ffmpeg: FFmpeg,
                    cacheDir: File) {
    private val entries = ArrayList<AudioRecord>()

    /**
     * Sets each record's start to the previous start plus the previous duration, while the first
     * record passes through unchanged at 0.0. With durations 2.0, 3.0 and 1.5, the starts become
     * 0, 2 and 5.
     */
    object RecordTimeAccumulator : BiFunction<AudioRecord, AudioRecord, AudioRecord> {
        override fun apply(prevEntry: AudioRecord, entry: AudioRecord): AudioRecord {
            entry.recordTime = prevEntry.recordTime!! + prevEntry.recordDuration!!
            return entry
        }
    }

    fun combineObservable(): Observable<List<AudioRecord>> {
        // Nothing runs until something subscribes.
        return Observable.create { combineAudioFile(it) }
    }

    fun combineAudioFile(subscriber: ObservableEmitter<List<AudioRecord>>) {
        // Maps each position to its item index so the matching session item can be looked up, and
        // if positions repeat, the last index wins.
        val positionIndex = hashMapOf<String, Int>()
        speakableItems.indices.forEach {
            positionIndex[speakableItems[it].position] = it
        }

        Observable.range(0, speakableItems.size)
            .map { speakableItems[it] }
            .concatMap { timed ->
                val entry = AudioRecord()
                entry.originPosition = timed.position
                entry.originTime = timed.time
                entry.originDuration = timed.duration

                val mapped = skEgnResult.getItem(positionIndex[timed.position]!!)!!
                mapped.fillTo(entry)

                // A 64000-byte file gives 64000 / 16000 / 2 = 2.0.
                entry.recordDuration = (mapped.tmpPcmFile!!.length().toDouble() / 16000 / 2)          // in seconds
                entry.recordTime = 0.0

                Observable.just(entry)
            }
            .scan(RecordTimeAccumulator)
            .subscribe({ entries.add(it) }, { error -> subscriber.onError(error) }, CombineTask(subscriber))
    }

    inner class CombineTask(private val subscriber: ObservableEmitter<List<AudioRecord>>) : Action {
        override fun run() {
            // An empty list means no item produced a record, so it is reported as an error rather
            // than emitted.
            if (entries.isEmpty()) {
                subscriber.onError(RuntimeException("数据处理失败, 请重新预览或重新跟读."))
            } else {
                skEgnResult.combineM4a(ffmpeg)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(CombineSuccessHandler(), Consumer { error -> subscriber.onError(error) })
            }
        }

        inner class CombineSuccessHandler : Consumer<String> {
            override fun accept(result: String) {
                subscriber.onNext(entries)
                subscriber.onComplete()
            }
        }
    }
}

/*
 * Plays one audio source and maps the playback position onto a list of timed records sorted by
 * recordTime, reporting which record is playing as an index into that list. start() stops the
 * player and subscribes to time updates, which feed the volume stream and the progress index.
 * Progress completes when playback ends. Only after prepareSource succeeds does it report status,
 * connect the shared playback-event stream and call play, so subscribers to playbackEvents()
 * should attach before that point.
 */
package com.ll100.leaf.ui.common.speakable

import android.net.Uri
import com.ll100.leaf.model.AudioRecord
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.PlaybackState
import com.ll100.leaf.utils.PlayerEvents
import io.reactivex.functions.Consumer
import io.reactivex.observables.ConnectableObservable
import io.reactivex.subjects.PublishSubject
import kotlin.comparisons.compareValues

class AudioSpeakablePlayer(
    entries: List<AudioRecord>,
    private val audioPlayer: AudioPlayer,
    private val uri: Uri
) : SpeakablePlayer {

    private val volumeSubject = PublishSubject.create<Double>()
    private val statusSubject = PublishSubject.create<String>()
    private val progressSubject = PublishSubject.create<Int>()
    /**
     * publish() shares one upstream subscription among all subscribers and emits nothing until
     * connect() runs in start's success callback.
     */
    private val playbackEvents = PlayerEvents.observeEventsOf(
        audioPlayer,
        PlaybackState.PLAYING, PlaybackState.PAUSED, PlaybackState.ENDED
    ).publish()

    /**
     * Sorted once at construction, so indices emitted on progress() refer to positions in this
     * list; compareValues orders a null recordTime before any value.
     */
    private val sortedEntries: List<AudioRecord> = entries.sortedWith(SentenceRecordTimeComparator)

    override fun pause() {
        audioPlayer.pause()
    }

    override fun resume() {
        audioPlayer.play()
    }

    override fun currentTime(): Double? {
        return audioPlayer.position
    }

    override fun volumes(): PublishSubject<Double> {
        return volumeSubject
    }

    override fun playbackEvents(): ConnectableObservable<PlaybackState> {
        return playbackEvents
    }

    override fun progress(): PublishSubject<Int> {
        return progressSubject
    }

    override fun statusText(): PublishSubject<String> {
        return statusSubject
    }

    override fun start() {
        audioPlayer.stop()
        PlayerEvents.observeTimeUpdate(audioPlayer).subscribe(object : Consumer<Double> {
            override fun accept(currentTime: Double) {
                // The volume stream receives the playback position, not a loudness level.
                volumeSubject.onNext(currentTime)
                // Linear scan over the sorted records. The first record whose open interval
                // (recordTime, recordTime + duration) contains the time is chosen, and return
                // limits each tick to one index. Example: records (0, 2) and (2, 3) at time 2.5
                // give index 1, and time exactly 2.0 matches neither, so nothing is emitted.
                for (i in sortedEntries.indices) {
                    val sentenceRecord = sortedEntries[i]
                    val recordTime = sentenceRecord.recordTime!!
                    if (currentTime > recordTime && recordTime + sentenceRecord.recordDuration!! > currentTime) {
                        progressSubject.onNext(i)
                        return
                    }
                }
            }
        })

        // Either an ENDED event or an error on this stream completes progress, so later time
        // updates emit no more indices.
        PlayerEvents.observeEventsOf(audioPlayer, PlaybackState.ENDED).subscribe(
            Consumer<PlaybackState> { progressSubject.onComplete() },
            Consumer<Throwable> { progressSubject.onComplete() }
        )

        audioPlayer.prepareSource(uri).subscribe(Consumer<Any> {
            statusSubject.onNext("OK")
            playbackEvents.connect()
            audioPlayer.play()
        }, Consumer<Throwable> {
            // A failed preparation terminates the status subject with the error, and playback
            // events are never connected.
            statusSubject.onError(it)
        })
    }

    /**
     * Exposes the same sorted list used for the index mapping.
     */
    fun getSortedEntries(): List<AudioRecord> {
        return sortedEntries;
    }

    private object SentenceRecordTimeComparator : Comparator<AudioRecord> {
        override fun compare(o1: AudioRecord, o2: AudioRecord): Int {
            return compareValues(o1.recordTime, o2.recordTime)
        }
    }
}

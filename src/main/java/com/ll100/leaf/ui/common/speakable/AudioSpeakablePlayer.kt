package com.ll100.leaf.ui.common.speakable

import android.net.Uri
import com.ll100.leaf.model.AudioRecord
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.PlaybackState
import com.ll100.leaf.utils.RxAudioPlayer
import kotlin.comparisons.compareValues

class AudioSpeakablePlayer(
    entries: List<AudioRecord>,
    private val audioPlayer: AudioPlayer,
    private val uri: Uri
) : SpeakablePlayer {

    private val volumeSubject = d.a.v.b_2.h<Double>()
    private val statusSubject = d.a.v.b_2.h<String>()
    private val progressSubject = d.a.v.b_2.h<Int>()
    /**
     * Created unconnected; it is connected only after the source is prepared.
     */
    private val playbackEvents = RxAudioPlayer.event(
        audioPlayer,
        PlaybackState.PLAYING, PlaybackState.PAUSED, PlaybackState.ENDED
    ).b()

    /**
     * Entries are ordered by recordTime so the first matching interval wins in the lookup below.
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

    override fun volumes(): d.a.v.b_2<Double> {
        return volumeSubject
    }

    override fun playbackEvents(): d.a.r.a_2<PlaybackState> {
        return playbackEvents
    }

    override fun progress(): d.a.v.b_2<Int> {
        return progressSubject
    }

    override fun statusText(): d.a.v.b_2<String> {
        return statusSubject
    }

    override fun start() {
        // Stops any earlier playback before a new source is prepared.
        audioPlayer.stop()
        RxAudioPlayer.observeTimeUpdate(audioPlayer).c(object : d.a.p.d_2<Double> {
            override fun a(currentTime: Double) {
                // Pushes the playback time on the volume stream.
                volumeSubject.a(currentTime)
                for (i in sortedEntries.indices) {
                    val sentenceRecord = sortedEntries[i]
                    val recordTime = sentenceRecord.recordTime!!
                    // Bounds are exclusive, so a time exactly at a sentence start or end matches
                    // nothing and emits no index.
                    if (currentTime > recordTime && recordTime + sentenceRecord.recordDuration!! > currentTime) {
                        // Emits the index into the sorted list, not into the list passed in.
                        progressSubject.a(i)
                        return
                    }
                }
            }
        })

        // Ending or failing both complete progress, so listeners stop waiting either way.
        RxAudioPlayer.event(audioPlayer, PlaybackState.ENDED).a(
            d.a.p.d_2<PlaybackState> { progressSubject.onComplete() },
            d.a.p.d_2<Throwable> { progressSubject.onComplete() }
        )

        audioPlayer.prepareSource(uri).a(d.a.p.d_2<Any> {
            statusSubject.a("OK")
            // Connecting only now means subscribers attached earlier still see the first playing
            // event.
            playbackEvents.h()
            audioPlayer.play()
        }, d.a.p.d_2<Throwable> {
            statusSubject.a(it)
        })
    }

    fun getSortedEntries(): List<AudioRecord> {
        return sortedEntries;
    }

    private object SentenceRecordTimeComparator : Comparator<AudioRecord> {
        override fun compare(o1: AudioRecord, o2: AudioRecord): Int {
            return compareValues(o1.recordTime, o2.recordTime)
        }
    }
}

package com.ll100.leaf.ui.common.speakable

import android.net.Uri
import com.ll100.leaf.model.AudioRecord
import com.ll100.leaf.model.HomeworkRecording
import com.ll100.leaf.model.ScoreDisplayType
import com.ll100.leaf.vendor.speech.RecordingSession

interface SpeakableViewModel {

    val sentenceCount: Int
    fun getSentence(index: Int): SpeakablePlayback
    fun loadEntries(): d.a.e_2<List<AudioRecord>>

    val currentIndex: Int
    fun playSentence(index: Int, nextRecording: Boolean)
    fun replay()
    /**
     * May return null; callers either assert non-null or compare to true.
     */
    fun hasNextSentence(): Boolean?
    fun canReplay(): Boolean

    /**
     * Each call starts a new evaluation for that sentence index.
     */
    fun createSession(sentenceIndex: Int): EvaluationSession
    fun createPlayer(entries: List<AudioRecord>, audioUri: Uri): SpeakablePlayer
    fun upload(recordings: List<AudioRecord>): d.a.e_2<String>

    val config: ScoreDisplayType
    fun onPlayerReady()
    fun finishSession()
    fun reset()

    /**
     * Null until a score is available.
     */
    fun getScore(): RecordingSession?
    fun currentRecord(): HomeworkRecording
    fun recordingPermission(): d.a.e_2<Boolean>
    fun release()
}

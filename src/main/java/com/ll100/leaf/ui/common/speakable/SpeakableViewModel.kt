/*
 * Shared state and actions behind the speakable panels. It covers the sentence list and current
 * index, navigation (play, replay, finish), factories for evaluation sessions and players, upload,
 * score results and recording permission.
 */
package com.ll100.leaf.ui.common.speakable

import android.net.Uri
import com.ll100.leaf.model.AudioRecord
import com.ll100.leaf.model.HomeworkRecording
import com.ll100.leaf.model.ScoreDisplayType
import com.ll100.leaf.vendor.speech.RecordingSession
import io.reactivex.Observable

interface SpeakableViewModel {

    val sentenceCount: Int
    fun getSentence(index: Int): SpeakablePlayback
    fun loadEntries(): Observable<List<AudioRecord>>

    val currentIndex: Int
    fun playSentence(index: Int, nextRecording: Boolean)
    fun replay()
    fun hasNextSentence(): Boolean?
    fun canReplay(): Boolean

    /**
     * RecordingEvaluatorView calls this with currentIndex on every setup.
     */
    fun createSession(sentenceIndex: Int): EvaluationSession
    fun createPlayer(entries: List<AudioRecord>, audioUri: Uri): SpeakablePlayer
    fun upload(recordings: List<AudioRecord>): Observable<String>

    val scoreType: ScoreDisplayType
    fun onPlayerReady()
    fun finishSession()
    fun reset()

    val score: RecordingSession?
    val currentRecord: HomeworkRecording?
    fun recordingPermission(): Observable<Boolean>
    fun release()
}

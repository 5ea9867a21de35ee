/*
 * Runs read-aloud practice on a speakable study screen. createBridgeLoader loads the text and
 * stores it. playSentence seeks the shared audio when asked, sets currentIndex and shows a
 * skippable panel; getSentence shows the record panel once the sentence finishes playing.
 * onPlayerReady marks the sentence and shows the score panel. recordingPermission keeps the screen
 * on, resets the score and prepares the text's audio, answering true only once the source is
 * ready.
 */
package com.ll100.leaf.ui.student_study

import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import com.ll100.leaf.client.RepeatTextRequest
import com.ll100.leaf.model.MediaBlock
import com.ll100.leaf.ui.common.speakable.AudioSpeakablePlayback
import com.ll100.leaf.ui.common.speakable.RecordSpeakableView
import com.ll100.leaf.ui.common.speakable.ScoreEvaluatorView
import com.ll100.leaf.ui.common.speakable.SkippableSpeakableView
import com.ll100.leaf.ui.common.speakable.SpeakablePlayback
import com.ll100.leaf.utils.SpentTimeTracker
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Self-study read-aloud practice: each sentence is played from the text's recording and then
 * recorded; the finished practice is uploaded as a speaking record.
 */
class RepeatTextStudyActivity : SpeakableStudyActivity() {
    /**
     * Set by createBridgeLoader; recordingPermission reads its mediaUrl, so the loader must finish
     * first.
     */
    lateinit var repeatText: MediaBlock

    override fun onReady(savedInstanceState: Bundle?) {
        super.onReady(savedInstanceState)
        setToolbarTitle("课本跟读")
        scoreType = courseware.standard
        initEngines()
    }

    override fun createBridgeLoader(): Observable<String> {
        return request(RepeatTextRequest().prepare().withRepeatText(courseware)).map {
            repeatText = it
            speakableText = it
            "OK"
        }
    }

    override fun getSentence(index: Int): SpeakablePlayback {
        val playback = AudioSpeakablePlayback(speakableItems[index], audioPlayer)
        playback.playing.subscribe({}, { showErrorAndFinish(it) })
        // The record panel appears once the sentence has been played to its end.
        playback.progress.subscribe({}, { showError(it) }, { attachPanel(RecordSpeakableView(this)) })
        // Unlike the preview, the pending action finishes the playback instead of pausing it.
        pendingAction = { playback.finish() }
        markRecorded(index, false, account.subscribed(schoolbook.subject.ticketCode))
        return playback
    }

    override fun playSentence(index: Int, nextRecording: Boolean) {
        // Without nextRecording, the audio position is left where it is.
        if (nextRecording) {
            audioPlayer.seekTo(speakableItems[index].time)
        }
        currentIndex = index
        attachPanel(SkippableSpeakableView(this))
    }

    override fun onPlayerReady() {
        markRecorded(currentIndex, true, account.subscribed(schoolbook.subject.ticketCode))
        attachPanel(ScoreEvaluatorView(this))
    }

    override fun recordingPermission(): Observable<Boolean> {
        super.recordingPermission()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // score must already exist; a null score throws here.
        score!!.reset()
        // Emits exactly once and then completes: true after the timer has started on a ready
        // source, false after the error is shown.
        return Observable.create<Boolean> { emitter ->
            audioPlayer.prepareSource(repeatText.mediaUrl?.let { Uri.parse(it) }).observeOn(AndroidSchedulers.mainThread()).subscribe({
                SpentTimeTracker.SpentTimeHelper.startSpentTimer(this)
                emitter.onNext(true)
                emitter.onComplete()
            }, {
                showError(it)
                emitter.onNext(false)
                emitter.onComplete()
            })
        }
    }

    override fun refreshSpentTime() {
    }
}

/*
 * Loads the recitation text with the SpeechText request into speakableText and starts the engines
 * once the screen is ready. Each sentence then goes through two panels. playSentence marks it with
 * false and attaches RecordingEvaluatorView. onPlayerReady marks it with true and attaches
 * ScoreFeedbackView. Before recording, recordingPermission keeps the screen on, resets the score
 * and starts the spent-time timer.
 */
package com.ll100.leaf.ui.student_study

import android.os.Bundle
import android.view.WindowManager
import com.ll100.leaf.client.SpeechText
import com.ll100.leaf.model.MediaCourseware
import com.ll100.leaf.ui.common.speakable.RecordingEvaluatorView
import com.ll100.leaf.ui.common.speakable.ScoreFeedbackView
import com.ll100.leaf.ui.common.speakable.SpeakablePlayback
import com.ll100.leaf.utils.SpentTimeTracker
import io.reactivex.Observable

/**
 * Self-study recitation practice: each sentence is recorded and scored in turn; the finished
 * practice is uploaded as a speaking record.
 */
class SpeechTextStudyActivity : SpeakableStudyActivity() {
    lateinit var speechText: MediaCourseware

    override fun onReady(savedInstanceState: Bundle?) {
        super.onReady(savedInstanceState)
        setToolbarTitle("课本朗读")
        scoreType = courseware.standard
        // scoreType is assigned before initEngines, so it is already set when the engines start.
        initEngines()
    }

    override fun createBridgeLoader(): Observable<String> {
        // withSpeechText takes the whole courseware. The result is kept as speechText and as
        // speakableText, and only "OK" is emitted.
        return request(SpeechText().withEndpoint().withSpeechText(courseware)).map {
            speechText = it
            speakableText = it
            "OK"
        }
    }

    override fun getSentence(index: Int): SpeakablePlayback {
        // Recitation has no sentence audio to play.
        throw NotImplementedError("should never invoke!")
    }

    override fun playSentence(index: Int, nextRecording: Boolean) {
        currentIndex = index
        // The third argument is whether the account is subscribed to the schoolbook subject's
        // ticketCode, the same value onPlayerReady passes.
        markRecorded(currentIndex, false, account.subscribed(schoolbook.subject.ticketCode))
        // The evaluator panel is attached only after the sentence has been marked.
        attachPanel(RecordingEvaluatorView(this))
    }

    override fun onPlayerReady() {
        markRecorded(currentIndex, true, account.subscribed(schoolbook.subject.ticketCode))
        attachPanel(ScoreFeedbackView(this))
    }

    override fun recordingPermission(): Observable<Boolean> {
        // This override always emits true, whatever the base call returns.
        super.recordingPermission()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // score must already be non-null here, or the !! throws before the timer starts.
        score!!.reset()
        SpentTimeTracker.SpentTimeHelper.startSpentTimer(this)
        return Observable.just(true)
    }

    override fun refreshSpentTime() {
    }
}

/*
 * Loads the recitation text with StudentSpeechTextRequest into speakableText for the base screen,
 * and wires the header's start button to the study screen. Playback here only tracks the index.
 * Once the player is ready, it marks that index through markRecorded with true.
 */
package com.ll100.leaf.ui.student_study

import android.os.Bundle
import com.ll100.leaf.account.CoursewareMedia
import com.ll100.leaf.api.request.StudentSpeechTextRequest
import com.ll100.leaf.ui.common.speakable.SpeakablePlayback
import io.reactivex.Observable
import org.jetbrains.anko.intentFor

/**
 * Self-study recitation text: shows the text with the latest record, or a blank page; the start
 * button opens SpeechTextStudyActivity, whose new record comes back through onActivityResult.
 */
class SpeechTextPreviewActivity : StudySpeakableBaseActivity() {
    /**
     * Set only inside createBridgeLoader. Because it is lateinit, reading it before that request
     * emits throws.
     */
    lateinit var speechText: CoursewareMedia

    override fun onReady(savedInstanceState: Bundle?) {
        super.onReady(savedInstanceState)
        setToolbarTitle("课本朗读")
        scoreType = courseware.standard
        headerView.startButton.setOnClickListener {
            // Started with the history screen's request code (107) rather than a code of its own.
            startActivityForResult(intentFor<SpeechTextStudyActivity>("courseware" to courseware, "schoolbook" to schoolbook),
                SpeakableRecordListHistoryActivity.requestCode)
        }
    }

    override fun createBridgeLoader(): Observable<String> {
        val request = StudentSpeechTextRequest()
        // The request is prepared first and then given courseware3's token, not courseware's.
        request.prepare()
        request.setToken(courseware3.token)
        // The emitted text is stored both as speechText and as the base screen's speakableText.
        // The value passed on is just the constant "OK".
        return request(request).map {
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
        // Only the index is recorded. Unlike SpeechTextStudyActivity, no mark and no panel change
        // happen here.
        currentIndex = index
    }

    override fun onPlayerReady() {
        // The third argument is whether the account is subscribed to the ticketCode of the
        // schoolbook's subject.
        markRecorded(currentIndex, true, account.subscribed(schoolbook.subject.ticketCode))
    }
}

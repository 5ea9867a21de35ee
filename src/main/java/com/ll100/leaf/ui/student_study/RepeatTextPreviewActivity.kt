/*
 * Plugs a read-aloud text into the speakable base screen. createBridgeLoader fetches the text by
 * the courseware token and stores it as both repeatText and speakableText. getSentence builds a
 * player for one sentence on the shared audioPlayer. playSentence and onPlayerReady update
 * currentIndex and the recorded marks, passing whether the account holds the subject's
 * subscription.
 */
package com.ll100.leaf.ui.student_study

import android.os.Bundle
import com.ll100.leaf.account.AttachmentRecord
import com.ll100.leaf.api.request.StudentRepeatTextRequest
import com.ll100.leaf.ui.common.speakable.AudioSpeakablePlayback
import com.ll100.leaf.ui.common.speakable.SpeakablePlayback
import io.reactivex.Observable
import org.jetbrains.anko.intentFor

/**
 * Self-study read-aloud text: shows the text with the latest record, or a blank page; the start
 * button opens RepeatTextStudyActivity, whose new record comes back through onActivityResult.
 */
class RepeatTextPreviewActivity : StudySpeakableBaseActivity() {
    lateinit var repeatText: AttachmentRecord

    override fun onReady(savedInstanceState: Bundle?) {
        super.onReady(savedInstanceState)
        setToolbarTitle("课本跟读")
        scoreType = courseware.standard
        // Uses the history list's request code, so its results come back under that same code.
        headerView.startButton.setOnClickListener {
            startActivityForResult(intentFor<RepeatTextStudyActivity>("courseware" to courseware, "schoolbook" to schoolbook),
                SpeakableRecordListHistoryActivity.requestCode)
        }
    }

    override fun createBridgeLoader(): Observable<String> {
        val request = StudentRepeatTextRequest()
        request.setPath()
        request.setToken(courseware3.token)
        return request(request).map {
            repeatText = it
            speakableText = it
            "OK"
        }
    }

    override fun getSentence(index: Int): SpeakablePlayback {
        val player = AudioSpeakablePlayback(speakableItems[index], audioPlayer)
        player.playing.subscribe({}, { showErrorAndFinish(it) })
        player.progress.subscribe({}, { showError(it) }, {})
        // pendingAction pauses this sentence's player, replacing any action set for an earlier
        // sentence.
        pendingAction = { player.pause() }
        // Called with false when a sentence is built and with true from onPlayerReady.
        markRecorded(index, false, account.subscribed(schoolbook.subject.ticketCode))
        return player
    }

    override fun playSentence(index: Int, nextRecording: Boolean) {
        // Only a play button press moves the shared audio to the sentence's start.
        if (nextRecording) {
            audioPlayer.seekTo(speakableItems[index].time)
        }
        currentIndex = index
    }

    override fun onPlayerReady() {
        markRecorded(currentIndex, true, account.subscribed(schoolbook.subject.ticketCode))
    }
}

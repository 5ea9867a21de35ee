/*
 * onReady sets the title, starts the engines and checks the submission once the base is ready. The
 * loader fetches the repeat text by the homework's courseware token and stores it before emitting
 * "OK". getSentence wraps a timed sentence in a playback on the shared audio player and makes
 * pausing it the pending action. playSentence moves the player to a sentence's start time only
 * when stepping to the next recording.
 */
package com.ll100.leaf.ui.teacher_homework

import android.os.Bundle
import com.ll100.leaf.account.AttachmentRecord
import com.ll100.leaf.api.request.RepeatTextsRequest
import com.ll100.leaf.model.TimedContent
import com.ll100.leaf.ui.common.speakable.AudioSpeakablePlayback
import com.ll100.leaf.ui.common.speakable.SpeakablePlayback
import io.reactivex.Observable

/**
 * A student's repeat-text (read-after) homework as the teacher sees it (extras "homework",
 * "homework2", "workathon", "homeworkPaper"): the text, and for a finished homework the student's
 * recorded sentences to play back. Sentences play from the text's audio track.
 */
class RepeatTextActivity : HomeworkSpeakableActivity() {
    lateinit var repeatText: AttachmentRecord

    override fun onReady(savedInstanceState: Bundle?) {
        super.onReady(savedInstanceState)
        setToolbarTitle("课本跟读")
        initEngines()
        checkSubmission()
    }

    override fun createBridgeLoader(): Observable<String> {
        val request = RepeatTextsRequest()
        request.initEndpoint()
        request.setToken(homework.coursewareToken)
        // The result is stored as a side effect of map, and the emitted "OK" only signals that
        // loading finished.
        return request(request).map { box ->
            repeatText = box
            // The same box is kept both as repeatText and as the base's speakableText.
            speakableText = box
            "OK"
        }
    }

    override fun getSentence(index: Int): SpeakablePlayback {
        // Items must be TimedContent. Any other type makes this cast throw a ClassCastException.
        val sentence = speakableItems[index] as TimedContent
        val player = AudioSpeakablePlayback(sentence, audioPlayer)
        // A playback error ends the screen, while a progress error is only shown.
        player.playing.subscribe({}, { showErrorAndFinish(it) })
        player.progress.subscribe({}, { showError(it) }, {})
        // Each new sentence replaces the pending action, so it always pauses the most recently
        // created player.
        pendingAction = { player.pause() }
        return player
    }

    override fun playSentence(index: Int, nextRecording: Boolean) {
        if (nextRecording) {
            // Seeks to the sentence's start time only when moving on to the next recording.
            // Otherwise only the index changes.
            audioPlayer.seekTo((speakableItems[index] as TimedContent).time)
        }
        currentIndex = index
    }

    /**
     * No extra work is needed when the player becomes ready.
     */
    override fun onPlayerReady() {
    }
}

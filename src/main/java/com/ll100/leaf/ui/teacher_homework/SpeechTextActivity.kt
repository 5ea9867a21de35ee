/*
 * Follows the same flow as the repeat-text screen, but loads its media through
 * TeacherSpeechTextRequest with setPath. It stores the media both as speechText and as
 * speakableText before emitting "OK". Single sentences cannot be played: getSentence always
 * throws, and playSentence only records the index.
 */
package com.ll100.leaf.ui.teacher_homework

import android.os.Bundle
import com.ll100.leaf.account.CoursewareMedia
import com.ll100.leaf.api.request.TeacherSpeechTextRequest
import com.ll100.leaf.ui.common.speakable.SpeakablePlayback
import io.reactivex.Observable

/**
 * A student's speech-text (read-aloud) homework as the teacher sees it (extras "homework",
 * "homework2", "workathon", "homeworkPaper"): the text, and for a finished homework the student's
 * recording to play back. The text has no sentence audio of its own.
 */
class SpeechTextActivity : HomeworkSpeakableActivity() {
    lateinit var speechText: CoursewareMedia

    override fun onReady(savedInstanceState: Bundle?) {
        super.onReady(savedInstanceState)
        setToolbarTitle("课本朗读")
        initEngines()
        checkSubmission()
    }

    override fun createBridgeLoader(): Observable<String> {
        val request = TeacherSpeechTextRequest()
        request.setPath()
        request.setToken(homework.coursewareToken)
        return request(request).map { media ->
            speechText = media
            speakableText = media
            "OK"
        }
    }

    override fun getSentence(index: Int): SpeakablePlayback {
        // Throws on every call, so nothing may ask this screen for a sentence playback.
        throw UnsupportedOperationException("a speech text has no sentence audio")
    }

    override fun playSentence(index: Int, nextRecording: Boolean) {
        // Only the index is tracked, and nothing seeks because there is no sentence audio.
        currentIndex = index
    }

    override fun onPlayerReady() {
    }
}

/*
 * Drives speaking homework end to end for student_li. It opens the homework from the unfinished
 * list, waits for the preview page's sentences, and taps start. It then steps the speakable panel
 * through its states: sentence playback, record button, recording, and score. Finally it uploads
 * and checks the records the fake server keeps. panel() and page() reach the current panel and the
 * web page's shadow, and the result of microphone(speech) decides whether each recording scores or
 * fails. The preview activity is kept so a test can reopen it after uploading.
 */
package com.ll100.leaf.ui.student_homework

import android.Manifest
import android.app.Activity
import android.widget.RelativeLayout
import com.ll100.bang_english.R
import com.ll100.leaf.ui.common.speakable.BaseSpeakablePanel
import com.ll100.leaf.ui.common.speakable.PlaybackEvaluatorView
import com.ll100.leaf.ui.common.speakable.RecordSpeakableView
import com.ll100.leaf.ui.common.speakable.RecordingEvaluatorView
import com.ll100.leaf.ui.common.speakable.ScoreEvaluatorView
import com.ll100.leaf.ui.common.speakable.SkippableSpeakableView
import com.ll100.leaf.ui.common.widget.JsBridgeView
import leafwebview.ShadowScriptingWebView
import android.content.DialogInterface
import com.ll100.leaf.ui.teacher_homework.clickDialogButton
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog

/** A speaking homework, opened from the student's homework list. */
@RunWith(RobolectricTestRunner::class)
class SpeakingHomeworkTest : StudentHomeworkTest() {
    /**
     * getChildAt gives null when the container is empty, so panel() can be null while screens
     * change. The waits below use safe calls for that reason.
     */
    private fun Activity.panel() = findViewById<RelativeLayout>(R.id.homework_repeat_text_monitor_container).getChildAt(0) as BaseSpeakablePanel?

    private fun Activity.page() = Shadow.extract<ShadowScriptingWebView>(findViewById<JsBridgeView>(R.id.homework_repeat_text_webview).webView)

    /**
     * This is set by openSpeaking, and the reopen step uses its intent, so it is only valid after
     * openSpeaking has run.
     */
    private lateinit var preview: Activity

    /** Opens the homework of this title as student_li and starts it; returns the speaking screen. */
    private fun openSpeaking(title: String, firstSentence: String): Activity {
        // RECORD_AUDIO and the storage permissions are granted on the application's shadow before
        // any screen opens.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)
        preview = tapHomework(signIn("student_li", "study123"), title)
        // Waits until the first sentence appears as a span's text in the page HTML, which shows
        // the sentences are rendered before start is tapped.
        waitFor("the sentences") { preview.page().elementHtml("content")?.contains(">$firstSentence</span>") == true }
        ((preview as? SpeakablePreviewRepeatTextActivity)?.headerView ?: (preview as SpeakablePreviewSpeechActivity).headerView).startButton.performClick()
        // follow(preview) hands back the activity that the start tap launched.
        val screen = follow(preview)
        // This prompt marks the panel's ready state. The tests then tap the control button once to
        // leave it.
        waitFor("the start button") { screen.panel()?.evaluatorPrompt?.text == "点击按钮开始作业" }
        return screen
    }

    /** Skips the sentence's playback, records [millis] of what the microphone gives, and returns the panel then shown. */
    private fun recordSentence(screen: Activity, millis: Long, playback: Boolean): BaseSpeakablePanel {
        // For a repeat text, each sentence plays first: the right button skips playback and the
        // control button starts recording. Without playback, the flow is expected to reach the
        // recording panel directly.
        if (playback) {
            waitFor("the sentence playing") { screen.panel() is SkippableSpeakableView }
            screen.panel()!!.evaluatorRightButton.performClick()
            waitFor("the record button") { screen.panel() is RecordSpeakableView }
            screen.panel()!!.evaluatorControlButton.performClick()
        }
        waitFor("recording") { screen.panel() is RecordingEvaluatorView }
        // This is a real sleep, so the recording takes in this much microphone audio before it is
        // stopped.
        Thread.sleep(millis)
        // A second control tap stops recording, and the panel then turns into the score view.
        screen.panel()!!.evaluatorControlButton.performClick()
        waitFor("the score") { screen.panel() is ScoreEvaluatorView }
        return screen.panel()!!
    }

    /** Records every sentence of the screen for 1.5 s each and returns the prompts shown with their scores. */
    private fun recordAll(screen: SpeakableHomeworkActivity, playback: Boolean): List<String> = (0 until screen.sentenceCount).map {
        val panel = recordSentence(screen, 1500, playback)
        // The prompt is read before the right button moves on, because the tap replaces the panel
        // with the next sentence's.
        panel.evaluatorPrompt.text.toString().also { panel.evaluatorRightButton.performClick() }
    }

    /** Uploads the recording from the preview panel and returns the finished dialog. */
    private fun upload(screen: SpeakableHomeworkActivity): SpeakableFinishedDialog {
        // This wait allows 20 s, since the upload panel only appears after the last sentence is
        // scored.
        waitFor("the upload button", 20000) { (screen.panel() as? PlaybackEvaluatorView)?.evaluatorPrompt?.text == "上传跟读录音" }
        screen.panel()!!.evaluatorControlButton.performClick()
        // Uploading first asks for confirmation, and the positive button goes ahead.
        assertEquals("上传后无法再次修改!", alertMessage())
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        var dialog: SpeakableFinishedDialog? = null
        // Only a finished dialog that is still showing is accepted. The also stores it so it can
        // be returned after the wait.
        waitFor("the finished dialog") { (ShadowDialog.getLatestDialog() as? SpeakableFinishedDialog)?.takeIf { it.isShowing }.also { dialog = it } != null }
        return dialog!!
    }

    /** The syllables sound about two thirds of the time, so each sentence scores about 67 (a little more when a recording ends in a syllable). */
    private fun assertScoresShown(prompts: List<String>, scores: List<Double>) = prompts.forEachIndexed { i, prompt ->
        assertTrue(prompt, scores[i] in 60.0..75.0 && prompt.endsWith("(%.1f%%)".format(Locale.ROOT, scores[i])))
    }

    /** The speaking records of homework [homeworkId]. */
    private fun records(homeworkId: Long) =
        server.state.seed.speakableRecords.filter { r -> server.state.seed.homeworkPapers.any { it.id == r.homeworkPaperId && it.homeworkId == homeworkId } }

    /** A score as the page writes it. */
    private fun pageScore(score: Double) = "<em class=\"score\">${BigDecimal.valueOf(score).stripTrailingZeros().toPlainString()}</em>"

    @Test
    fun aRepeatTextIsRecordedScoredUploadedAndReopened() {
        server.state.grantSubscription("student_li", "english-member")
        microphone(speech = true)
        val repeat = openSpeaking("Unit 1 课文跟读", "Nice to meet you!") as RepeatTextActivity
        tellMediaPlayer("/media/rt-unit1.wav")
        // This first control tap leaves the "点击按钮开始作业" prompt and starts the first sentence.
        repeat.panel()!!.evaluatorControlButton.performClick()
        val prompts = recordAll(repeat, playback = true)
        // The repeat text here has three sentences, and each one's score is read from the
        // activity's score object.
        val scores = (0 until 3).map { repeat.score!!.getItemScore(it)!! }
        assertScoresShown(prompts, scores)
        // pageScore strips trailing zeros, so 67.5 is written as "67.5" and 67.0 as "67". Each
        // score must appear in that form in the page.
        scores.forEach { assertTrue(repeat.page().elementHtml("content")!!.contains(pageScore(it))) }
        // The raw PCM of the three sentences is joined in order, and the uploaded audio file is
        // compared against this.
        val clips = (0 until 3).map { repeat.score!!.getItem(it)!!.tmpPcmFile!!.readBytes() }.reduce { a, b -> a + b }

        val dialog = upload(repeat)
        // The record is looked up through homework papers of homework 2, and single() demands
        // exactly one upload.
        val record = records(2).single()
        // The server holds scores as Double.toString strings, for example 67.5 as "67.5".
        assertEquals(scores.map { it.toString() }, record.entries.map { it.score })
        assertEquals(repeat.score!!.getItem(0)!!.speakableDetails.map { it.word to it.score.toDouble() }, record.entries[0].details)
        // Robolectric's AAC encoder passes the samples through, so the uploaded file holds the combined clips.
        assertArrayEquals(clips, server.state.uploads[record.rawAudioPath]!!.bytes)
        // The dialog rounds the record's score HALF_UP to two places and strips zeros: "67.345"
        // shows as "正确率 67.35%" and "67.50" as "正确率 67.5%".
        assertEquals("正确率 " + BigDecimal(record.score).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString() + "%", dialog.scoreText.text.toString())

        // Uploading also stamps the homework paper as finished.
        assertTrue(server.state.seed.homeworkPapers.single { it.id == record.homeworkPaperId }.finishedAt != null)

        // Reopened, the homework shows as finished, with the stored record's scores.
        val reopened = start(preview.intent) as SpeakablePreviewRepeatTextActivity
        // The reopened page shows the stored score strings as they are, unlike pageScore's
        // stripped form.
        waitFor("the stored scores") { record.entries.all { reopened.page().elementHtml("content")?.contains("<em class=\"score\">${it.score}</em>") == true } }
        assertTrue(reopened.headerView.finishedTimeTextView.text.startsWith("完成时间: 20"))
    }

    /**
     * A speech text has no playback step, so recording follows the start tap directly, and no
     * subscription or media setup is done.
     */
    @Test
    fun aSpeechTextIsRecordedScoredAndUploaded() {
        microphone(speech = true)
        val speech = openSpeaking("Unit 1 课文朗读", "How are you?") as SpeechTextActivity
        speech.panel()!!.evaluatorControlButton.performClick()
        val prompts = recordAll(speech, playback = false)
        assertScoresShown(prompts, (0 until 2).map { speech.score!!.getItemScore(it)!! })
        upload(speech)
        // This speech homework's records are matched by homework 8000, and the record also carries
        // courseware 8000.
        val record = records(8000).single()
        assertEquals(8000L, record.coursewareId)
        assertEquals((0 until 2).map { speech.score!!.getItemScore(it).toString() }, record.entries.map { it.score })
    }

    @Test
    fun aSilentRecordingFailsAndNothingIsUploaded() {
        // A microphone without speech makes the engine's evaluation fail.
        microphone(speech = false)
        val repeat = openSpeaking("Unit 1 课文跟读", "Nice to meet you!") as RepeatTextActivity
        tellMediaPlayer("/media/rt-unit1.wav")
        repeat.panel()!!.evaluatorControlButton.performClick()
        val panel = recordSentence(repeat, 1500, playback = true)
        // The engine finds no speech (53001): the sentence gets no score.
        assertEquals("此句跟读不合格, 请重新跟读! (0.0%)", panel.evaluatorPrompt.text.toString())
        // A failed sentence blocks the upload, so homework 2 has no record.
        assertTrue(records(2).isEmpty())
    }
}

/*
 * Exercises speaking practice through the real screens. openStudy grants the audio, storage and
 * phone permissions and signs the student in; openPractice then walks from the study screen to a
 * courseware choice. The tests drive the practice panels as each one replaces the last in the
 * panel container. The first test records two sentences with a speaking microphone and uploads
 * them. It then checks the server's record against the scores shown, the preview's web page and
 * the history list. The other tests cover a microphone whose reads fail and the refusal shown
 * without a subscription.
 */
package com.ll100.leaf.ui.student_study

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.media.AudioRecord
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ll100.bang_english.R
import com.ll100.leaf.AppTest
import com.ll100.leaf.ui.common.speakable.BaseSpeakablePanel
import com.ll100.leaf.ui.common.speakable.PlaybackEvaluatorView
import com.ll100.leaf.ui.common.speakable.RecordSpeakableView
import com.ll100.leaf.ui.common.speakable.RecordingEvaluatorView
import com.ll100.leaf.ui.common.speakable.ScoreFeedbackView
import com.ll100.leaf.ui.common.speakable.TaskSpeakableView
import com.ll100.leaf.ui.common.widget.JsBridgeView
import leafwebview.ShadowScriptingWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAudioRecord

/** Speaking practice from the study tab, its history, and the paid gate. */
@RunWith(RobolectricTestRunner::class)
class SpeakingPracticeTest : AppTest() {
    /**
     * The window's decor view, so searches start from the root of everything the activity's window
     * shows.
     */
    private val Activity.root: View get() = window.decorView

    /**
     * Depth-first search in child order that returns the first matching view, including the root
     * itself. For example, a match deep inside the first child wins over a direct match in the
     * second child.
     */
    private fun find(v: View, match: (View) -> Boolean): View? = if (match(v)) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), match) } }

    /** Taps the nearest clickable ancestor of the shown text [text] under [root]. */
    private fun tap(root: View, text: String) {
        // Set inside the wait, so the view found on the successful poll is the one that gets
        // tapped.
        var target: View? = null
        waitFor("\"$text\" on screen") { find(root) { it is TextView && it.isShown && it.text.toString() == text }.also { target = it } != null }
        // The text view itself may have no listener, so the loop climbs through its parents until
        // one has a click listener. That is the row or button that holds the text.
        while (!target!!.hasOnClickListeners()) target = target!!.parent as View
        target!!.performClick()
        // Idling the main looper runs the work the click posted before the caller looks at the
        // screen.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Signs student_li in and opens the English study screen. */
    private fun openStudy(): Activity {
        // Granted before sign-in, so the practice screens find these permissions already held.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)
        val main = signIn("student_li", "study123") as AppCompatActivity
        // Searching only the study fragment's view makes the subject text match there and not in
        // another tab.
        tap(main.supportFragmentManager.fragments.filterIsInstance<StudentStudyFragment>().single().view!!, "英语")
        return follow(main)
    }

    /** Opens unit text "Unit 1 Section A 2a" of 听说训练 from [study] and picks its courseware [name]. */
    private fun openPractice(study: Activity, name: String): Activity {
        tap(study.root, "听说训练 七年级上册")
        val textbook = follow(study)
        tap(textbook.root, "Unit 1 Section A 2a")
        // The unit text opens a choice dialog. Clicking the item at the index of name picks that
        // courseware.
        val choice = ShadowAlertDialog.getLatestAlertDialog()
        shadowOf(choice).clickOnItem(shadowOf(choice).items.indexOf(name))
        return follow(textbook)
    }

    /** The panel the practice screen shows, once it is a [T]. */
    private inline fun <reified T : BaseSpeakablePanel> panel(screen: SpeakableStudyActivity): T {
        // Panels are swapped in the container as practice moves on, so the wait checks the first
        // child's type instead of holding a reference.
        waitFor("the ${T::class.java.simpleName}") { screen.panelViewContainer.getChildAt(0) is T }
        return screen.panelViewContainer.getChildAt(0) as T
    }

    /** Records the current sentence for [ms] while the microphone hears speech; returns the score shown (the prompt's "(NN%)"). */
    private fun recordSentence(screen: SpeakableStudyActivity, ms: Long): Double {
        val recording = panel<RecordingEvaluatorView>(screen)
        // While the thread sleeps, the speaking microphone keeps producing samples in real time.
        // 1500 ms gives about 1.5 s of audio, which is five 300 ms syllables.
        Thread.sleep(ms)
        recording.evaluatorRightButton.performClick()
        val prompt = panel<ScoreFeedbackView>(screen).evaluatorPrompt.text.toString()
        // Takes the number inside parentheses before a percent sign: a prompt ending in "(87.5%)"
        // gives 87.5. If there is no match, the !! throws.
        return Regex("\\(([\\d.]+)%\\)").find(prompt)!!.groupValues[1].toDouble()
    }

    @Test
    fun practisesASpeechTextAndListsTheRecord() {
        // The subscription is granted before opening, so the preview is expected to hide its VIP
        // warning and enable its start button.
        server.state.grantSubscription("student_li", "english-member")
        // Uses speech instead of the default silence, so the evaluator has sound to score.
        microphone()
        val study = openStudy()
        val preview = openPractice(study, "Unit 1 2a 课文朗读") as SpeechTextPreviewActivity
        waitFor("the text") { preview.headerView.schoolbookNameTextView.text.isNotEmpty() }
        assertEquals(listOf(View.GONE, true), listOf(preview.vipWarningView.visibility, preview.headerView.startButton.isEnabled))
        preview.headerView.startButton.performClick()
        val practice = follow(preview) as SpeechTextStudyActivity

        // The task panel's control button starts recording the first sentence.
        panel<TaskSpeakableView>(practice).evaluatorControlButton.performClick()
        val first = recordSentence(practice, 1500)
        // The right button on the score feedback moves to the next sentence; after the second
        // sentence it leads to the playback panel.
        panel<ScoreFeedbackView>(practice).evaluatorRightButton.performClick()
        val shown = listOf(first, recordSentence(practice, 1500))
        panel<ScoreFeedbackView>(practice).evaluatorRightButton.performClick()
        val upload = panel<PlaybackEvaluatorView>(practice)
        // The upload button stays disabled until the recording is ready, so the test waits for it
        // before clicking.
        waitFor("the recording to upload") { upload.evaluatorControlButton.isEnabled }
        upload.evaluatorControlButton.performClick()
        waitFor("the confirmation") { alertMessage() == "上传后可继续练习!" }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The practice screen finishing is taken as the sign that the upload is done.
        waitFor("the upload") { practice.isFinishing }

        // The server keeps the record with the scores shown and the recording.
        val record = server.state.studyRecordings.single()
        val scores = record["entries"].asJsonArray.map { it.asJsonObject["score"].asString }
        // The server keeps scores as strings; each must match the score read from the prompt
        // within 0.05.
        scores.zip(shown).forEach { (kept, onScreen) -> assertEquals(kept.toDouble(), onScreen, 0.05) }
        assertTrue("$shown", shown.all { it > 0 })
        // Ids expected from the seeded data for the courseware, the signed-in student and the
        // textbook.
        assertEquals(listOf(8512L, 11L, 1L), listOf("courseware_id", "user_id", "schoolbook_id").map { record[it].asLong })
        // Only the size is checked: more than 1000 bytes shows that real audio reached the server.
        assertTrue(server.state.upload(record["audio_url"].asString.substringAfter(server.url))!!.bytes.size > 1000)

        // The preview shows the record's scores on the page; opened again, it lists the record in its history.
        shadowOf(preview).receiveResult(practice.intent, shadowOf(practice).resultCode, shadowOf(practice).resultIntent)
        // The preview web view's shadow, which lets the test read an element's HTML by its id.
        val page = Shadow.extract<ShadowScriptingWebView>(preview.findViewById<JsBridgeView>(R.id.study_repeat_text_webview).webView)
        // Every kept score must appear in the content element, wrapped in its own score element.
        waitFor("the scores on the page") { scores.all { page.elementHtml("content")?.contains("<em class=\"score\">$it</em>") == true } }
        val again = openPractice(study, "Unit 1 2a 课文朗读")
        // The result layout appears once the preview has loaded the last record.
        waitFor("the last record") { again.findViewById<View>(R.id.study_speakable_header_result_layout).isShown }
        shadowOf(again).clickMenuItem(R.id.answer_sheet_history)
        val history = follow(again) as SpeakableRecordListHistoryActivity
        waitFor("the records") { history.recyclerView.adapter?.itemCount == 1 }
        // The history must list exactly one record, the one the server kept.
        assertEquals(record["id"].asLong, (history.recyclerView.adapter as AnswerSheetHistoryAdapter2).data.single().id)
        // The shown tag value must read the record's accuracy followed by a percent sign.
        waitFor("the record's score") { find(history.root) { it.id == R.id.answer_sheet_history_tag_value && it.isShown }
            ?.let { (it as TextView).text.toString() == record["accuracy"].asString + "%" } == true }
    }

    /** A recording the microphone fails shows the error once, then waits for the student's tap instead of recording again. */
    @Test
    fun aFailedRecordingWaitsForTheNextTap() {
        server.state.grantSubscription("student_li", "english-member")
        val preview = openPractice(openStudy(), "Unit 1 2a 课文朗读") as SpeechTextPreviewActivity
        waitFor("the text") { preview.headerView.schoolbookNameTextView.text.isNotEmpty() }
        preview.headerView.startButton.performClick()
        val practice = follow(preview) as SpeechTextStudyActivity
        // Collects each AudioRecord the source provider is asked for, so the test can count how
        // many recordings were opened.
        val microphones = mutableSetOf<AudioRecord>()
        val failing = object : ShadowAudioRecord.AudioRecordSource {
            // Every read returns an error code instead of samples.
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean) = AudioRecord.ERROR_INVALID_OPERATION
        }
        // Installed after the practice screen is open, so only recordings started from here on use
        // the failing source.
        ShadowAudioRecord.setSourceProvider { record -> synchronized(microphones) { microphones.add(record) }; failing }

        panel<TaskSpeakableView>(practice).evaluatorControlButton.performClick()
        assertEquals("点击话筒开始跟读录音", panel<RecordSpeakableView>(practice).evaluatorPrompt.text.toString())
        // Idles about half a second (25 rounds of 20 ms), which gives any retry time to open
        // another recording before the count is checked.
        repeat(25) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        // Exactly one record means the failure did not start a second recording.
        assertEquals(1, synchronized(microphones) { microphones.size })
        assertTrue(practice.panelViewContainer.getChildAt(0) is RecordSpeakableView)
    }

    @Test
    fun paidPracticeNeedsASubscription() {
        // No subscription is granted here, unlike in the other tests.
        openPractice(openStudy(), "Unit 1 2a 课文跟读")
        waitFor("the refusal") { alertMessage() == "无法使用该功能, 请去家长端开通" }
        // A refused practice leaves no record on the server.
        assertEquals(listOf<Any>(), server.state.studyRecordings)
    }
}

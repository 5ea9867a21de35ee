/*
 * Tests a reference homework and a listening homework, opened from the homework list with
 * StudentHomeworkTest's tapHomework helper. Each test drives its screen until a spent-time counter
 * reaches one second, then submits through the confirmation. The checks read the seeded server
 * records: the reference or listen record, and the homework paper it points to, which must carry a
 * finish time. The listening test gets the recording's length in milliseconds from tellMediaPlayer
 * and advances the main looper's clock through the playback.
 */
package com.ll100.leaf.ui.student_homework

import android.content.DialogInterface
import android.os.Looper
import com.ll100.bang_english.R
import com.ll100.leaf.ui.testable.HomeworkTextableFooter
import leafwebview.ShadowScriptingWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/** A reference and a listening homework, opened from the student's homework list. */
@RunWith(RobolectricTestRunner::class)
class CoursewareHomeworkTest : StudentHomeworkTest() {
    @Test
    fun readsAReferenceAndFinishesIt() {
        val main = signIn("student_li", "study123")
        val reference = tapHomework(main, "第一章 有理数 知识梳理") as ReferenceActivity

        // The page's script renders the reference's reading text
        val page = Shadow.extract<ShadowScriptingWebView>(reference.webView.webView)
        waitFor("the reading text") { page.elementHtml("content")?.contains("<p>正数、负数与零统称有理数。</p>") == true }

        val footer = reference.findViewById<HomeworkTextableFooter>(R.id.homework_reference_submit_layout)
        assertFalse(footer.submitButton.isShown) // nothing to submit before the reading starts
        footer.startButton.performClick()
        // The spent time grows with real time, so this wait is given a larger limit.
        waitFor("a second spent", 5000) { (footer.spentTime ?: 0) >= 1 }
        footer.submitButton.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("第一章 有理数 知识梳理", confirmSubmit())

        val record = server.state.seed.referenceRecords.single()
        assertTrue(record.spentTime >= 1)
        val paper = server.state.seed.homeworkPapers.single { it.id == record.homeworkPaperId }
        assertEquals(4L to 11L, paper.homeworkId to paper.studentId)
        assertTrue(paper.finishedAt != null)
        assertEquals("已完成", reference.headerView.statusTextView.text.toString())
        // The list must still show other unfinished homework, so an empty or not yet loaded list
        // does not pass the wait.
        waitFor("the list without it") { "第一章 有理数 知识梳理" !in unfinishedTitles(main) && unfinishedTitles(main).isNotEmpty() }
    }

    @Test
    fun listensToTheRecordingAndFinishes() {
        // student_zhang has the homework still to do; the request to bind a phone is put off
        val session = launch()
        session.type(R.id.session_login_edittext, "student_zhang")
        session.type(R.id.session_password_edittext, "study123")
        session.click(R.id.session_login_button)
        waitFor("the request to bind a phone") { alertMessage() == "您的账户存在安全风险, 请先绑定手机号" }
        // The negative button puts the phone binding off, after which a new launch gives the main
        // screen used below.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        val main = launch()
        val durationMs = tellMediaPlayer("/media/lt-unit1.wav")
        val listen = tapHomework(main, "Unit 1 听力材料") as ListenTextActivity
        waitFor("the recording", 5000) { listen.playButton.isEnabled }
        assertTrue(listen.contentTextView.text.toString().contains("Conversation 1"))

        listen.playButton.performClick()
        // idleFor moves the looper's clock: one second first, so the player position passes 1.0,
        // then the rest of the recording's length, so playback runs to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        waitFor("a second played") { listen.audioPlayer.position >= 1.0 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(durationMs - 1000L))
        waitFor("a second spent", 5000) { (listen.spentTime ?: 0) >= 1 }
        listen.submitButton.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Unit 1 听力材料", confirmSubmit())

        val record = server.state.seed.listenTextRecords.single()
        assertTrue(record.finished)
        assertTrue(record.playedTime >= 1.0 && record.spentTime >= 1)
        val paper = server.state.seed.homeworkPapers.single { it.id == record.homeworkPaperId }
        assertEquals(3L to 12L, paper.homeworkId to paper.studentId)
        assertTrue(paper.finishedAt != null)
        assertFalse(listen.submitButton.isShown)
    }
}

package com.ll100.leaf.ui.student_homework

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ll100.bang_english.R
import com.ll100.leaf.AppTest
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
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** B6 and B7: a reference and a listening homework, opened from the student's homework list. */
@RunWith(RobolectricTestRunner::class)
class CoursewareHomeworkTest : AppTest() {
    private fun unfinishedList(main: Activity): HomeworkListFragment =
        (main as AppCompatActivity).supportFragmentManager.fragments.filterIsInstance<HomeworkContainerFragment>().single().recycleAdapter.fragments[0]

    private fun unfinishedTitles(main: Activity) = unfinishedList(main).workathonerRecycleAdapter.data.flatMap { row -> row.workathon.homeworks.map { it.coursewareName } }

    /** Taps the homework of this title in the unfinished list and returns the screen it opens. */
    private fun tapHomework(main: Activity, title: String): Activity {
        var item: View? = null
        fun find(v: View) {
            if (v.id == R.id.homework_item_title && v.isShown && (v as TextView).text == title) item = v
            if (v is android.view.ViewGroup) (0 until v.childCount).forEach { find(v.getChildAt(it)) }
        }
        val list = unfinishedList(main)
        waitFor(title) { title in unfinishedTitles(main) }
        list.recyclerView.scrollToPosition(list.workathonerRecycleAdapter.data.indexOfFirst { row -> row.workathon.homeworks.any { it.coursewareName == title } })
        waitFor("$title on screen") { find(list.recyclerView); item != null }
        var clickable: View = item!!
        while (!clickable.hasOnClickListeners()) clickable = clickable.parent as View
        clickable.performClick()
        return follow(main)
    }

    /** Answers the confirmation "是否提交作业？" with 确定 and returns the name the finished dialog shows. */
    private fun confirmSubmit(): String {
        assertEquals("是否提交作业？", alertMessage())
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        var dialog: CoursewareFinishedDialog? = null
        waitFor("the finished dialog") { (ShadowDialog.getLatestDialog() as? CoursewareFinishedDialog)?.takeIf { it.isShowing }.also { dialog = it } != null }
        return dialog!!.nameText.text.toString()
    }

    @Test
    fun readsAReferenceAndFinishesIt() {
        val main = signIn("student_li", "study123")
        val reference = tapHomework(main, "第一章 有理数 知识梳理") as ReferenceActivity

        // The page's script renders the reference's reading text
        val page = Shadow.extract<ShadowScriptingWebView>(reference.webView.webView)
        waitFor("the reading text") { page.elementHtml("content")?.contains("<p>正数、负数与零统称有理数。</p>") == true }

        val footer = reference.findViewById<HomeworkTextableFooter>(R.id.homework_reference_submit_layout)
        footer.startButton.performClick()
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
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        val main = launch()
        val durationMs = tellMediaPlayer("/media/lt-unit1.wav")
        val listen = tapHomework(main, "Unit 1 听力材料") as ListenTextActivity
        waitFor("the recording", 5000) { listen.playButton.isEnabled }
        assertTrue(listen.contentTextView.text.toString().contains("Conversation 1"))

        listen.playButton.performClick()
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

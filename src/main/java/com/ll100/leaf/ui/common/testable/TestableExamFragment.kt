package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.client.SubmitExamRequest
import com.ll100.leaf.model.Exam
import d.a.n.c.a_2
import org.jetbrains.anko.support.v4.intentFor

class TestableExamFragment : TestablePreviewFragment2() {
    lateinit var exam: Exam

    override fun doSubmit() {
        // Disabled to stop double submission; the block chained after execute turns it back on.
        submitButton3.isEnabled = false

        showMessage("正在提交答案")
        val submission = SubmitExamRequest()
        submission.prepare()
        submission.withExam(exam)
        submission.withAnswerInputs(answers.values.toList())

        // Results are delivered on the thread supplied by a_2.a() before the UI is touched.
        execute(submission).a(a_2.a()).a {
            submitButton3.isEnabled = true
        }.a({ showResult(it) }, { showError(it) })
    }

    fun showResult(exam: Exam) {
        val testable = testableActivity
        testable.dismissDialog()
        testable.mixpanelTracker.track("学生完成错题练习", schoolbook, exam)
        // The exam from the server response, not the one read from the intent, is passed on.
        startActivity(intentFor<ExamResultActivity>("exam" to exam, "schoolbook" to schoolbook, "pages" to pages, "time" to testPaperId))
        testable.finish()
    }

    override fun bindArguments () {
        super.bindArguments()

        // Throws if the launching intent carries no "exam" extra.
        exam = activity!!.intent.getSerializableExtra("exam") as Exam

        val composer = AnswerSheetEntryBuilder(true)
        PageComposer.composeEntries(composer, exam.testPaperEntries)
        pages = PageComposer.composePages(composer)
    }

    override fun setPosition(position: Int) {
    }
}

/*
 * Exam screen that builds its pages from the exam passed in the intent. It submits every collected
 * answer together with that exam, and on success opens the result screen and closes the host
 * activity. bindArguments must run before doSubmit, which reads exam.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.client.SubmitExamRequest
import com.ll100.leaf.model.Exercise
import io.reactivex.android.schedulers.AndroidSchedulers
import org.jetbrains.anko.support.v4.intentFor

class TestableExamFragment : TestablePreviewFragment2() {
    lateinit var exam: Exercise

    override fun doSubmit() {
        // The button stays disabled for the whole request; doFinally enables it again after
        // success or error.
        submitButton.isEnabled = false

        showMessage("正在提交答案")
        val submission = SubmitExamRequest()
        submission.prepare()
        submission.withExam(exam)
        submission.withAnswerInputs(answers.values.toList())

        // Results are delivered on the main thread before the UI is touched.
        request(submission).observeOn(AndroidSchedulers.mainThread()).doFinally {
            submitButton.isEnabled = true
        }.subscribe({ showResult(it) }, { showError(it) })
    }

    fun showResult(exam: Exercise) {
        val testable = testableActivity
        testable.dismissDialog()
        testable.mixpanelTracker.track("学生完成错题练习", schoolbook, exam)
        startActivity(intentFor<ExamResultActivity>("exam" to exam, "schoolbook" to schoolbook, "pages" to pages, "time" to requireSpentTime()))
        testable.finish()
    }

    override fun bindArguments () {
        super.bindArguments()

        exam = activity!!.intent.getSerializableExtra("exam") as Exercise

        val composer = AnswerSheetEntryBuilder(true)
        composer.process(exam.testPaperEntries)
        pages = composer.buildPages()
    }

    /**
     * Left empty, so a position change does nothing on this screen.
     */
    override fun setPosition(position: Int) {
    }
}

/*
 * Preview screen for a test paper. bindArguments must run before doSubmit, because testPaper is
 * lateinit. It takes the Paper from the activity's bucket, builds pages from the paper's entries
 * with AnswerSheetEntryBuilder, and uses the paper's partitions as entries. doSubmit sends the
 * answers, spent time and schoolbook as a SubmitTestPaperAnswers request, with the submit button
 * disabled while it runs. It passes the returned PaperAttempt to submitAnswerSheet, which records
 * a tracking event and always marks the sheet completed.
 */
package com.ll100.leaf.ui.common.testable

import app.annotation.VersionTag
import com.ll100.bang_english.R
import com.ll100.leaf.client.SubmitTestPaperAnswers
import com.ll100.leaf.model.Paper
import com.ll100.leaf.model.PaperAttempt
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

@VersionTag(value = R.layout.fragment_testable_preview)
open class TestablePreviewFragment3 : TestablePreviewFragment2() {
    lateinit var testPaper: Paper

    public override fun doSubmit() {
        submitButton.isEnabled = false
        showMessage("正在提交答案")

        val submitRequest = SubmitTestPaperAnswers()
        submitRequest.initEndpoint()
        submitRequest.setTestPaper(testPaper)
        submitRequest.setSpentTime(requireSpentTime())
        submitRequest.setSchoolbook(schoolbook)
        submitRequest.setAnswerInputs(answers.values.toList())

        // observeOn moves the callbacks below onto the main thread, so they may touch views.
        request(submitRequest).observeOn(AndroidSchedulers.mainThread())
            .doFinally(object : Action {
                public override fun run() {
                    submitButton.setEnabled(true)
                }
            })
            .subscribe(object : Consumer<PaperAttempt> {
                public override fun accept(answerSheet: PaperAttempt) {
                    this@TestablePreviewFragment3.submitAnswerSheet(answerSheet, true)
                }
            }, object : Consumer<Throwable> {
                public override fun accept(e: Throwable) {
                    showError(e)
                }
            })
    }

    override fun submitAnswerSheet(answerSheet: PaperAttempt, completed: Boolean) {
        testableActivity.mixpanelTracker.track("学生完成自学练习", schoolbook, testPaper, answerSheet)
        // The completed argument is ignored; true is always passed on.
        super.submitAnswerSheet(answerSheet, true)
    }

    override fun bindArguments() {
        super.bindArguments()

        // The bucket must hold a Paper under "testPaper"; the !! throws otherwise.
        testPaper = testableActivity.bucket.get<Paper>("testPaper")!!

        val builder = AnswerSheetEntryBuilder(true)
        builder.process(testPaper.entries)

        this.pages = builder.buildPages()

        this.entries = testPaper.partitions
    }
}

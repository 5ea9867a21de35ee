/*
 * Submits the answers collected in the preview for a Courseware2 homework and records a tracking
 * event once the submission succeeds. bindArguments fills the lateinit fields from the activity
 * intent and bucket, so it must run before doSubmit or submitAnswerSheet, which otherwise throw on
 * first access. It also builds pages from the Paper's entries. doSubmit disables the button while
 * the request runs and hands the returned PaperSummary to submitAnswerSheet with
 * shouldFinishSpentTime set to true.
 */
package com.ll100.leaf.ui.common.testable

import app.annotation.VersionTag
import com.ll100.bang_english.R
import com.ll100.leaf.model.Paper
import com.ll100.leaf.account.Courseware2
import com.ll100.leaf.account.PaperSummary
import com.ll100.leaf.account.TestPaper
import com.ll100.leaf.account.Workathon
import com.ll100.leaf.api.request.SubmitAnswerSheetRequest
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import timber.log.Timber

@VersionTag(R.layout.fragment_testable_preview)
open class TestablePreviewFragment : TestablePreviewFragment2() {

    lateinit var testPaper: Paper
    lateinit var testPaperV3: TestPaper
    lateinit var workAnswerSheet: PaperSummary
    lateinit var homework: Courseware2
    lateinit var workathon: Workathon

    override fun doSubmit() {
        submitButton.isEnabled = false
        showMessage("正在提交答案")
        val submitRequest = SubmitAnswerSheetRequest()
        submitRequest.initEndpoint()
        submitRequest.setHomeworkId(homework.id)
        submitRequest.setAnswerSheetId(workAnswerSheet.id)
        // spentTime is filled from requireSpentTime().
        submitRequest.setSpentTime(requireSpentTime())
        submitRequest.addAnswerInputs(answers.values.toList())

        // Callbacks run on the main thread because they touch the button and messages, and
        // doFinally re-enables the button after either success or error.
        request(submitRequest)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(Action { submitButton.isEnabled = true })
                .subscribe({
                    submitAnswerSheet(it, true)
                }, {
                    showError(it)
                })
    }

    override fun submitAnswerSheet(answerSheet: PaperSummary, shouldFinishSpentTime: Boolean) {
        // The tracking event is sent before the base class handles the answer sheet.
        requestActivity3.mixpanelTracker.track("学生完成作业练习", testPaperV3, answerSheet, workathon, homework)
        super.submitAnswerSheet(answerSheet, shouldFinishSpentTime)
    }

    override fun bindArguments() {
        super.bindArguments()

        // These casts to non-null types throw if an extra is missing or has another type.
        homework = activity!!.intent.getSerializableExtra("homework3") as Courseware2
        testPaper = requestActivity3.bucket.get<Paper>("testPaper")!!
        testPaperV3 = requestActivity3.bucket.get<TestPaper>("testPaper3")!!
        workAnswerSheet = activity!!.intent!!.getSerializableExtra("answerSheet3") as PaperSummary
        workathon = activity!!.intent!!.getSerializableExtra("workathon3") as Workathon

        // pages come from the builder after it processes the paper's entries, while entries is
        // then set to the paper's partitions.
        val entryBuilder = AnswerSheetEntryBuilder(true)
        entryBuilder.process(testPaper.entries)
        pages = entryBuilder.buildPages()
        entries = testPaper.partitions

        Timber.d("Homework: %s", homework.id)

    }
}

package com.ll100.leaf.ui.common.testable

import app.annotation.VersionTag
import com.ll100.bang_english.R
import com.ll100.leaf.client.AnswerSheetSubmitRequest
import com.ll100.leaf.model.Paper
import com.ll100.leaf.model.PaperAttempt
import io.reactivex.android.schedulers.AndroidSchedulers

@VersionTag(R.layout.fragment_testable_preview)
open class PaperPreviewFragment : TestablePreviewFragment2() {
    lateinit var testPaper: Paper

    override fun doSubmit() {
        // The button stays disabled until the request finishes or fails, which blocks duplicate
        // submissions.
        submitButton.isEnabled = false
        showMessage("正在提交答案")

        val request = AnswerSheetSubmitRequest().apply {
            prepare()
            withTestPaper(testPaper)
            withSchoolbookId(schoolbook)
            withSpentTime(requireSpentTime())
            addAnswerInputs(answers.values.toList())
        }

        request(request)
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { submitButton.isEnabled = true }
            .doOnNext {
                // Restoring runs before submitAnswerSheet so it sees the local audio and
                // attachments.
                restoreAnswers(it)
            }
            .subscribe({
                submitAnswerSheet(it, false)
            }) { error ->
                showError(error)
            }
    }

    override fun bindArguments() {
        super.bindArguments()

        testPaper = testableActivity.bucket.get<Paper>("testPaper")!!

        // true merges consecutive question pages into one page.
        val pageCollector = AnswerSheetEntryBuilder(true)
        pageCollector.process(testPaper.entries)

        pages = pageCollector.buildPages()
        entries = testPaper.partitions
    }

    /**
     * The server's attempt does not carry the local audio URL or attachments, so they are copied
     * from the local answer with the same questionInputId. Inputs with no local match get null
     * audio and an empty list.
     */
    private fun restoreAnswers(paperAttempt: PaperAttempt) {
        paperAttempt.userInputs.forEach { output ->
            val answer = answers.values.firstOrNull { it.questionInputId == output.questionInputId }
            output.answerAudioUrl = answer?.answerAudioUrl
            output.attachments = answer?.attachments ?: mutableListOf()
        }
    }
}

/*
 * Shows a preview of a homework paper before submission: a list of pages with their answered
 * state, a hint of how many questions remain, and a submit button. bindArguments must run before
 * refreshView, because it attaches the host HomeworkAnswerActivity and loads the answers that
 * refreshView and the counting rely on; pages must also be set by then. Pressing submit goes
 * through confirmSubmit, which may ask for confirmation and then calls doSubmit, left empty here
 * for subclasses. The submitAnswerSheet overloads end the flow by returning a result to the host
 * activity and finishing it.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Intent
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.annotation.VersionTag
import com.ll100.bang_english.R
import com.ll100.leaf.client.ResponseRequest
import com.ll100.leaf.account.PaperSummary
import com.ll100.leaf.model.PaperAttempt
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.TestPaperPartition
import com.ll100.leaf.model.UserInput
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.student_homework.TestPaperActivity
import com.ll100.leaf.utils.FileUtils
import com.ll100.leaf.utils.ListAggregator
import io.reactivex.Observable
import io.reactivex.functions.Function
import kotterknife.bindView

@VersionTag(R.layout.fragment_testable_preview)
open class TestablePreviewFragment2 : BaseFragment(), Toggleable {
    private val recycler: RecyclerView by bindView(R.id.recycler)
    val submitButton: Button by bindView(R.id.preview_submit_button)
    val submitTextView: TextView by bindView(R.id.preview_submit_text)
    lateinit var pages: List<Page>
    var entries: MutableList<TestPaperPartition> = mutableListOf()
    lateinit var schoolbook: Textbook
    var answers: Map<Long, UserInput> = HashMap()

    lateinit var recycleAdapter: StatisticsViewFactory
    lateinit var testableActivity: HomeworkAnswerActivity
    val recyclerView: RecyclerView by bindView(R.id.recycler)

    // Number of questions in all pages minus the questions that already have an answer
    private fun countUnfinishedQuestions(): Int {
        // Answers are grouped by questionId, so several inputs for one question count once; for
        // example, inputs for questions 5, 5 and 7 give 2, and with pages holding 4 and 3 question
        // entries the result is 7 - 2 = 5.
        val answeredCount = answers.values.groupBy { it.questionId }.size
        return ListAggregator.sum(pages, Function<Page, Int> { page ->
            page.entries.count { it.isQuestion }
        }) - answeredCount
    }

    private fun confirmSubmit() {
        // A submission with no answers at all is refused before any counting is done.
        if (answers.values.isEmpty()) {
            showToast("不能交白卷")
            return
        }
        val missingCount = countUnfinishedQuestions()
        // Only when questions remain does a non-cancelable dialog appear; its positive button
        // submits and its negative button just closes it.
        if (missingCount > 0) {
            val builder = android.app.AlertDialog.Builder(activity)
            builder.setCancelable(false)
            builder.setTitle("是否提交")
            builder.setMessage("您还有 $missingCount 题没有完成")
            builder.setPositiveButton("确定") { dialog, which ->
                doSubmit()
            }
            builder.setNegativeButton("取消") { dialog, which ->
            }
            baseActivity.showAlertDialog(builder)
        } else {
            doSubmit()
        }
    }

    open fun doSubmit() {
    }

    fun requireSpentTime(): Long {
        // Returns the activity's spentTime, and throws if it is null.
        return testableActivity.spentTime!!
    }

    /**
     * Each call rebuilds the hint and creates a new adapter, and the view must already exist. With
     * 3 missing, the text reads "您还有  3 题  未完成", and the number part is drawn 1.5 times larger in
     * the warning color.
     */
    override fun refreshView() {
        super.refreshView()
        val missingCount = countUnfinishedQuestions()
        val submitHint = SpannableStringBuilder("您还有 ")
        val numHint = SpannableString(" $missingCount 题 ")
        numHint.setSpan(ForegroundColorSpan(
                ContextCompat.getColor(view!!.context, R.color.warning)), 0, numHint.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        numHint.setSpan(RelativeSizeSpan(1.5f), 0, numHint.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val unfinish =SpannableString(" 未完成")
        submitHint.append(numHint)
        submitHint.append(unfinish)
        submitTextView.text = submitHint
        // The adapter runs in PREVIEW mode and is handed an empty list plus a list of the answers
        // as they are at this call.
        recycleAdapter = StatisticsViewFactory(pages, { navigateToQuestion(it) }, entries, TestableMode.PREVIEW, ArrayList(), answers.values.toList())
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = recycleAdapter
    }

    override fun bindArguments() {
        super.bindArguments()
        // The host must be a HomeworkAnswerActivity, or the cast throws.
        testableActivity = activity as HomeworkAnswerActivity

        // The arguments must be present and include a serializable "schoolbook"; the position
        // defaults to 0.
        setPosition(arguments!!.getInt("position", 0))
        answers = testableActivity.presenter.userInputs
        schoolbook = arguments!!.getSerializable("schoolbook") as Textbook
        submitButton.setOnClickListener {
            confirmSubmit()
        }
    }

    /**
     * An empty hook that subclasses can override to react to the position read from the arguments.
     */
    open fun setPosition(position: Int) {

    }

    fun navigateToQuestion(id: Long) {
        testableActivity.selectEntry(id)
    }

    fun showMessage(message: String) {
        baseActivity.showProgress(message)
    }

    fun showToast(message: String) {
        baseActivity.showMessage(message)
    }

    fun showError(error: Throwable) {
        baseActivity.showError(error)
    }

    fun <T : Any?> request(request: ResponseRequest<T>): Observable<T> {
        return baseActivity.request(request)
    }

    /**
     * Dismisses the dialog and, if asked, deletes every answer's local audio and attachment files.
     * It then returns the sheet and its spentTime under "answerSheet" with TestPaperActivity's
     * code and finishes the activity.
     */
    open fun submitAnswerSheet(answerSheet: PaperAttempt, deleteFiles: Boolean) {
        baseActivity.dismissDialog()
        if (deleteFiles) {
            for (input in answers.values) {
                if (input.answerAudioUrl != null) {
                    FileUtils.deleteFileAt(input.answerAudioUrl)
                }
                for (attachment in input.attachments) {
                    FileUtils.deleteFileAt(attachment.fileUrl)
                }
            }
        }
        val intent = Intent()
        intent.putExtra("answerSheet", answerSheet)
        intent.putExtra("spentTime", answerSheet.spentTime)
        activity!!.setResult(TestPaperActivity.getCode(), intent)
        activity!!.finish()
    }
    /**
     * Follows the same flow for a PaperSummary, but puts the sheet under the key "answerSheet3".
     */
    open fun submitAnswerSheet(answerSheet: PaperSummary, deleteFiles: Boolean) {
        baseActivity.dismissDialog()
        if (deleteFiles) {
            for (input in answers.values) {
                if (input.answerAudioUrl != null) {
                    FileUtils.deleteFileAt(input.answerAudioUrl)
                }
                for (attachment in input.attachments) {
                    FileUtils.deleteFileAt(attachment.fileUrl)
                }
            }
        }
        val intent = Intent()
        intent.putExtra("answerSheet3", answerSheet)
        intent.putExtra("spentTime", answerSheet.spentTime)
        activity!!.setResult(TestPaperActivity.getCode(), intent)
        activity!!.finish()
    }
}

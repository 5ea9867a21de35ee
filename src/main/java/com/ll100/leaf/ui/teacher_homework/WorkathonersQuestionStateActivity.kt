/*
 * Drives the marking screen for one question. loadAnswerSheets fetches every answer sheet of the
 * homework, and render splits them into this question's pending inputs and the sheets already
 * fully marked. Marks given in the pending list gather in checkedAnswerInputs until submitChecks
 * sends them in one request. Opening a marked student swaps the list layout for a detail layout
 * with a fragment and a revise list, and reviseAnswer sends one input at a time. Every successful
 * send reloads the sheets, which rebuilds both lists and clears the gathered marks.
 */
package com.ll100.leaf.ui.teacher_homework

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.annotation.VersionTag
import com.ll100.bang_english.R
import com.ll100.leaf.account.WorkathonStudent
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.AnswerInputRequest
import com.ll100.leaf.client.AnswerSheetListRequest
import com.ll100.leaf.client.HomeworkPaperAnswerSheetRequest
import com.ll100.leaf.client.HomeworkQuestionCheck
import com.ll100.leaf.model.CoursewareSelection
import com.ll100.leaf.model.InputStatus
import com.ll100.leaf.model.PaperAttempt
import com.ll100.leaf.model.PaperElement
import com.ll100.leaf.model.Suite
import com.ll100.leaf.model.UserInput
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView

/**
 * Marking of one question of a homework (extras "workathoners", "homework", "questionEntry",
 * "questionSuite", "testPaper"). Answers still pending are scored in a list and sent together;
 * below, each student with a marked answer shows right or wrong, and opening one shows the answer
 * with its marks, which can be revised one by one.
 */
@VersionTag(R.layout.activity_workathoners_question_state)
class WorkathonersQuestionStateActivity : AccountActivity() {
    lateinit var workathoners: List<WorkathonStudent>
    lateinit var homework: CoursewareSelection
    lateinit var questionEntry: PaperElement
    /**
     * Read with as?, so an absent extra or one of another type leaves it null. It is passed on to
     * HomeworkCheckFragment unchanged.
     */
    var questionSuite: Suite? = null

    /**
     * This map is handed to HomeworkCheckAdapter, and submitChecks sends its values. It is emptied
     * on every render so that marks gathered against an earlier load are not sent again.
     */
    private val checkedAnswerInputs = HashMap<Long, UserInput>()

    val pendingLayout: LinearLayout by bindView(R.id.question_state_pending_layout)
    val pendingRecycler: RecyclerView by bindView(R.id.question_state_pending_list)
    val submitButton: Button by bindView(R.id.question_state_submit)
    val stateRecycler: RecyclerView by bindView(R.id.question_state_list)
    val listLayout: LinearLayout by bindView(R.id.question_state_list_layout)
    val detailLayout: LinearLayout by bindView(R.id.question_state_detail_layout)
    val reviseRecycler: RecyclerView by bindView(R.id.question_state_revise_list)
    val emptyTextView: TextView by bindView(R.id.question_state_empty_text)

    override fun onReady(savedInstanceState: Bundle?) {
        super.onReady(savedInstanceState)
        @Suppress("UNCHECKED_CAST")
        workathoners = intent.getSerializableExtra("workathoners") as List<WorkathonStudent>
        homework = intent.getSerializableExtra("homework") as CoursewareSelection
        questionEntry = intent.getSerializableExtra("questionEntry") as PaperElement
        questionSuite = intent.getSerializableExtra("questionSuite") as? Suite
        // When questionNo is null, the title keeps only its surrounding text.
        setToolbarTitle("第${questionEntry.questionNo ?: ""}题")

        pendingRecycler.layoutManager = LinearLayoutManager(this)
        stateRecycler.layoutManager = LinearLayoutManager(this)
        reviseRecycler.layoutManager = LinearLayoutManager(this)
        submitButton.setOnClickListener { submitChecks() }
        // Loading starts only after the three layout managers and the submit listener are in
        // place.
        loadAnswerSheets()
    }

    private fun loadAnswerSheets() {
        showProgress("正在加载数据...")
        val request = AnswerSheetListRequest().prepare().withHomework(homework.id)
        request(request)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnTerminate { dismissDialog() }
            .subscribe({ render(it) }, { showError(it) })
    }

    private fun questionInputs(answerSheet: PaperAttempt): List<UserInput> {
        // Keeps only the sheet's inputs whose questionId equals this question's id; one sheet can
        // hold several such inputs.
        return answerSheet.userInputs.filter { it.questionId == questionEntry.question?.id }
    }

    private fun render(answerSheets: List<PaperAttempt>) {
        // A sheet without any input for this question appears in neither list.
        val answered = answerSheets.filter { questionInputs(it).isNotEmpty() }
        // Pending inputs from all sheets are pooled into one flat list for the marking adapter.
        val pendingInputs = answered.flatMap { questionInputs(it) }.filter { it.status == InputStatus.pending }
        // A sheet counts as checked only when none of its inputs here is pending. For example,
        // sheet A (one pending, one checked) and sheet B (checked) give one pending input, and
        // only B reaches the state list.
        val checkedSheets = answered.filter { sheet -> questionInputs(sheet).none { it.status == InputStatus.pending } }

        // Emptied before the new pending adapter is made, so stale marks cannot reach
        // submitChecks.
        checkedAnswerInputs.clear()
        if (pendingInputs.isEmpty()) {
            pendingLayout.visibility = View.GONE
        } else {
            pendingLayout.visibility = View.VISIBLE
            pendingRecycler.adapter = HomeworkCheckAdapter(pendingInputs, questionEntry, checkedAnswerInputs)
        }

        // Students are matched to sheets by student id, in the order of the workathoners extra. A
        // checked sheet whose student is not in that list is not shown.
        val checkedWorkathoners = workathoners.filter { workathoner -> checkedSheets.any { it.studentId == workathoner.student.id } }
        // The empty text reflects only the checked list; the pending list above it may still be
        // showing.
        emptyTextView.visibility = if (checkedWorkathoners.isEmpty()) View.VISIBLE else View.GONE
        stateRecycler.adapter = QuestionStateAdapter(checkedWorkathoners, checkedSheets, this, questionEntry, homework) { answerSheet, workathoner ->
            showAnswerSheet(answerSheet, workathoner)
        }
    }

    private fun submitChecks() {
        // With nothing marked yet, only a message is shown and no request is made.
        if (checkedAnswerInputs.isEmpty()) {
            showMessage("请先批改学生的答案")
            return
        }
        showProgress("正在提交...")
        val request = HomeworkQuestionCheck()
            .withEndpoint()
            .withHomework(homework)
            .withQuestion(questionEntry.question!!)
            .addUncheckedAnswerInputs(checkedAnswerInputs.values)
        request(request)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnTerminate { dismissDialog() }
            .subscribe({ loadAnswerSheets() }, { showError(it) })
    }

    /**
     * Loads the student's full answer sheet (the list omits the paper's interpretation) and shows
     * it with the revisable marks of this question.
     */
    private fun showAnswerSheet(answerSheet: PaperAttempt, workathoner: WorkathonStudent) {
        showProgress("正在加载数据...")
        val request = HomeworkPaperAnswerSheetRequest().prepare().withHomeworkPaper(answerSheet.homeworkPaperId)
        request(request)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnTerminate { dismissDialog() }
            .subscribe({ fullSheet ->
                listLayout.visibility = View.GONE
                // The list and detail layouts swap only after the full sheet arrives, so a failed
                // load leaves the list showing.
                detailLayout.visibility = View.VISIBLE
                // replace drops any fragment left from an earlier opening and puts this sheet's
                // fragment in the container.
                supportFragmentManager.beginTransaction()
                    .replace(R.id.question_state_fragment_container, HomeworkCheckFragment.newInstance(questionEntry, fullSheet, workathoner.student.name, questionSuite))
                    .commit()
                // The revise rows come from the full sheet's inputs for this question, not from
                // the list's copy of the sheet.
                reviseRecycler.adapter = QuestionReviseAdapter(questionInputs(fullSheet), questionEntry) { revised ->
                    reviseAnswer(fullSheet, revised)
                }
            }, { showError(it) })
    }

    private fun reviseAnswer(answerSheet: PaperAttempt, revised: UserInput) {
        showProgress("正在提交...")
        val request = AnswerInputRequest()
            .initEndpoint()
            .withHomework(homework)
            .withAnswerSheet(answerSheet)
            .withAnswerInput(revised)
            .setComment(revised.comment)
        // The score is sent only when the revised input has one. The comment is always passed
        // along.
        revised.score?.let { request.withScore(it) }
        request(request)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnTerminate { dismissDialog() }
            .subscribe({
                // Returns to the list first, then reloads so the revised mark shows in the state
                // list.
                hideAnswerSheet()
                loadAnswerSheets()
            }, { showError(it) })
    }

    private fun hideAnswerSheet() {
        detailLayout.visibility = View.GONE
        listLayout.visibility = View.VISIBLE
    }

    override fun onBackPressed() {
        // Back first closes the detail view; only from the list does it leave the activity.
        if (detailLayout.visibility == View.VISIBLE) {
            hideAnswerSheet()
            return
        }
        super.onBackPressed()
    }
}

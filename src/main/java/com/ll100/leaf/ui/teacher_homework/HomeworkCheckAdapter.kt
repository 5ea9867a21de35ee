/*
 * Shows the user inputs for one question as rows and records the teacher's grading of each row
 * into checkedAnswerInputs, which is keyed by input id and shared with the caller. convert picks
 * one of two row views from the question's score rule and binds it. Both views report a score
 * through updateScore, and both comment fields report text through watchers. Each path goes
 * through getOrCreateAnswer, which creates a graded entry the first time an id is touched. The
 * comment watchers are kept as view tags so a recycled row can detach the old watcher before the
 * new one is attached.
 */
package com.ll100.leaf.ui.teacher_homework

import android.text.Editable
import android.view.View
import com.ll100.bang_english.R
import com.ll100.leaf.model.PaperElement
import com.ll100.leaf.model.ScoreMode
import com.ll100.leaf.model.UserInput
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import org.apache.commons.math3.fraction.BigFraction

class HomeworkCheckAdapter(
    private val answerInputs: List<UserInput>,
    private val questionEntry: PaperElement,
    private val checkedAnswerInputs: MutableMap<Long, UserInput>
) : BaseQuickAdapter<UserInput, BaseViewHolder>(R.layout.homework_check_item, answerInputs) {

    override fun convert(holder: BaseViewHolder, answerInput: UserInput) {
        val itemView = holder.itemView

        val question = questionEntry.question!!
        // indexOf does a linear search by equality, so if two inputs are equal both rows get the
        // index of the first one.
        val index = answerInputs.indexOf(answerInput)
        val scoreQuestionLayout: HomeworkCheckSubjectiveView = itemView.findViewById(R.id.homework_check_item_text_check_layout)
        val stateQuestionLayout: HomeworkCheckObjectiveView = itemView.findViewById(R.id.homework_check_item_state_layout)

        // This is null until a score or comment has been recorded for this id; only the score view
        // receives it.
        val checkedAnswer = checkedAnswerInputs[answerInput.id]
        val scoreCommentEditText = scoreQuestionLayout.getCommentEditText()
        val stateCommentEditText = stateQuestionLayout.getCommentEditText()
        (scoreCommentEditText.getTag(R.id.homework_check_item_text_check_layout) as? SimpleTextWatcher)?.let { scoreCommentEditText.removeTextChangedListener(it) }
        (stateCommentEditText.getTag(R.id.homework_check_item_state_layout) as? SimpleTextWatcher)?.let { stateCommentEditText.removeTextChangedListener(it) }

        // Questions scored by points use the subjective score view; every other rule uses the
        // objective state view. The unused view is hidden.
        if (question.scoreRule == ScoreMode.score) {
            scoreQuestionLayout.bind(index, questionEntry, answerInput, checkedAnswer) { score, input -> updateScore(score, input) }
            stateQuestionLayout.visibility = View.GONE
        } else {
            stateQuestionLayout.bind(index, questionEntry, answerInput) { score, input -> updateScore(score, input) }
            scoreQuestionLayout.visibility = View.GONE
        }
        // Both comment fields get a watcher even though one view is hidden; on a recycled row the
        // previous watcher is removed before binding and replaced here.
        val scoreCommentWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(editor: Editable) {
                getOrCreateAnswer(answerInput).comment = editor.toString()
            }
        }
        scoreCommentEditText.addTextChangedListener(scoreCommentWatcher)
        scoreCommentEditText.setTag(R.id.homework_check_item_text_check_layout, scoreCommentWatcher)

        val stateCommentWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(editor: Editable) {
                getOrCreateAnswer(answerInput).comment = editor.toString()
            }
        }
        stateCommentEditText.addTextChangedListener(stateCommentWatcher)
        stateCommentEditText.setTag(R.id.homework_check_item_state_layout, stateCommentWatcher)
    }

    /**
     * Writes the score onto the graded entry for this input, creating the entry if needed. This is
     * the callback both row views use.
     */
    fun updateScore(score: BigFraction, answerInput: UserInput) {
        getOrCreateAnswer(answerInput).score = score
    }

    /**
     * Returns the graded entry for the input's id. If there is none, it stores a new UserInput
     * that carries only the id. Scores and comments for one id therefore build up on the same
     * object.
     */
    fun getOrCreateAnswer(answerInput: UserInput): UserInput {
        var checkedAnswerInput = checkedAnswerInputs[answerInput.id]
        if (checkedAnswerInput == null) {
            checkedAnswerInput = UserInput()
            checkedAnswerInput.id = answerInput.id
            checkedAnswerInputs[answerInput.id] = checkedAnswerInput
        }
        return checkedAnswerInput
    }

}

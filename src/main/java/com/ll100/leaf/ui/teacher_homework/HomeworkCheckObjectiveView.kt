/*
 * Shows one student input with right and wrong buttons and a comment field. bind fills the views
 * and wires the buttons. Each press changes only the button state here and reports a score through
 * onScoreChanged, so the caller keeps the marks.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.ll100.bang_english.R
import com.ll100.leaf.model.InputStatus
import com.ll100.leaf.model.PaperElement
import com.ll100.leaf.model.UserInput
import org.apache.commons.math3.fraction.BigFraction

/**
 * Marks one answer right or wrong: right gives the input its full share of the question score,
 * wrong gives zero. Also holds a comment field.
 */
class HomeworkCheckObjectiveView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val titleTextView: TextView
    private val answerTextView: TextView
    private val correctButton: Button
    private val wrongButton: Button
    private val commentEditText: EditText

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.homework_check_objective_view, this)
        titleTextView = findViewById(R.id.homework_check_objective_title)
        answerTextView = findViewById(R.id.homework_check_objective_answer)
        correctButton = findViewById(R.id.homework_check_objective_correct)
        wrongButton = findViewById(R.id.homework_check_objective_wrong)
        commentEditText = findViewById(R.id.homework_check_objective_comment_edit_text)
    }

    /**
     * Exposed so the caller can read the comment itself; bind only sets its starting text.
     */
    fun getCommentEditText(): EditText = commentEditText

    fun bind(index: Int, questionEntry: PaperElement, answerInput: UserInput, onScoreChanged: (BigFraction, UserInput) -> Unit) {
        visibility = VISIBLE
        val question = questionEntry.question!!
        // The full score comes from question.inputScore for this input, with zero as the question
        // score when the entry has none.
        val inputScore = question.inputScore(answerInput.questionInputId, questionEntry.questionScore ?: BigFraction.ZERO)
        titleTextView.text = "答案${index + 1}"
        answerTextView.text = answerInput.answerText ?: ""
        commentEditText.setText(answerInput.comment ?: "")

        // The buttons start from the sheet's own status; pending selects neither.
        showState(answerInput.status)
        // The listeners are replaced on every bind, so a reused view reports only for the latest
        // input.
        correctButton.setOnClickListener {
            showState(InputStatus.correct)
            onScoreChanged(inputScore, answerInput)
        }
        wrongButton.setOnClickListener {
            showState(InputStatus.wrong)
            // Wrong always reports zero, whatever the full score is.
            onScoreChanged(BigFraction.ZERO, answerInput)
        }
    }

    /**
     * Sets both buttons on every call, so exactly one or neither appears selected.
     */
    private fun showState(status: InputStatus) {
        correctButton.isSelected = status == InputStatus.correct
        wrongButton.isSelected = status == InputStatus.wrong
    }
}

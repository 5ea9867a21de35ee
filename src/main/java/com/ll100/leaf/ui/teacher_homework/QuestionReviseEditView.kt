/*
 * Inflates its layout once in init. Each bind sets the texts and installs a new click listener, so
 * a reused view acts on the latest answer. The input's score is computed at bind time from the
 * question and its question score and handed to whichever dialog opens. question.scoreRule picks
 * between the objective and subjective dialog, and both report through submitAction.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.ll100.bang_english.R
import com.ll100.leaf.model.PaperElement
import com.ll100.leaf.model.ScoreMode
import com.ll100.leaf.model.UserInput
import com.ll100.leaf.utils.DateFormatter
import org.apache.commons.math3.fraction.BigFraction

/**
 * One marked answer with its score and comment; the edit button opens the revise dialog, a free
 * score for scored questions and right/wrong for the others, whose result goes to submitAction.
 */
class QuestionReviseEditView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val titleTextView: TextView
    private val answerTextView: TextView
    private val scoreTextView: TextView
    private val commentTextView: TextView
    private val editButton: Button

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.question_revise_edit_view, this)
        titleTextView = findViewById(R.id.question_revise_edit_title)
        answerTextView = findViewById(R.id.question_revise_edit_answer)
        scoreTextView = findViewById(R.id.question_revise_edit_score)
        commentTextView = findViewById(R.id.question_revise_edit_comment)
        editButton = findViewById(R.id.question_revise_edit_button)
    }

    fun bind(position: Int, questionEntry: PaperElement, answerInput: UserInput, submitAction: (UserInput) -> Unit) {
        // The element must carry a question. The !! throws a NullPointerException otherwise.
        val question = questionEntry.question!!
        // A missing question score is treated as zero when computing this input's score.
        val inputScore = question.inputScore(answerInput.questionInputId, questionEntry.questionScore ?: BigFraction.ZERO)
        // position is zero-based, so 0 shows as "第1空".
        titleTextView.text = "第${position + 1}空"
        answerTextView.text = answerInput.answerText ?: ""
        // An unmarked answer shows "-". Otherwise the score is formatted by
        // DateFormatter.formatScore.
        scoreTextView.text = "得分：${answerInput.score?.let { DateFormatter.formatScore(it) } ?: "-"}"
        commentTextView.text = answerInput.comment ?: ""

        editButton.setOnClickListener {
            val inflater = LayoutInflater.from(context)
            // Only ScoreMode.score opens the objective dialog, and every other mode opens the
            // subjective one.
            if (question.scoreRule == ScoreMode.score) {
                // Inflated without a parent because the dialog hosts the view. The same view goes
                // to the constructor and to setView.
                val layout = inflater.inflate(R.layout.question_revise_objective_dialog, null)
                val dialog = ObjectiveReviseDialog(context, layout)
                dialog.setView(layout)
                // The objective dialog's bind takes submitAction before inputScore, while the
                // subjective one below takes them in the other order.
                dialog.bind(answerInput, submitAction, inputScore)
                // A null listener means cancel only dismisses the dialog.
                dialog.setNegativeButton("取消", null)
                dialog.show()
            } else {
                val layout = inflater.inflate(R.layout.question_revise_subjective_dialog, null)
                val dialog = SubjectiveReviseDialog(context, layout)
                dialog.setView(layout)
                dialog.bind(answerInput, inputScore, submitAction)
                dialog.setNegativeButton("取消", null)
                dialog.show()
            }
        }
    }
}

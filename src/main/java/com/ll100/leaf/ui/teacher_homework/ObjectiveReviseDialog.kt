/*
 * Builds a grading dialog for an objective answer from an inflated layout. bind shows the score
 * and comment sections, prefills them from the existing UserInput and registers the confirm
 * button. On confirm, the typed score is parsed as a fraction and paired with the typed comment in
 * a new UserInput carrying the original id, which is handed to submitAction.
 */
package com.ll100.leaf.ui.teacher_homework

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.ll100.bang_english.R
import com.ll100.leaf.model.UserInput
import com.ll100.leaf.utils.DateFormatter
import com.ll100.leaf.utils.FractionParser
import org.apache.commons.math3.fraction.BigFraction

class ObjectiveReviseDialog(context: Context, layout: View) : AlertDialog.Builder(context) {
    private val subjectiveLayout = layout.findViewById<LinearLayout>(R.id.question_revise_objective_layout)
    private val commentLayout = layout.findViewById<RelativeLayout>(R.id.question_revise_comment_layout)
    val scoreEditText = layout.findViewById<EditText>(R.id.question_revise_score_edit_text)
    val commentEditText = layout.findViewById<EditText>(R.id.question_revise_comment_edit_text)
    private val inputScoreTextView = layout.findViewById<TextView>(R.id.question_revise_input_score_text)
    
    /**
     * Must run before a dialog is created from this builder, because the confirm button is
     * registered here; inputScore is only displayed as the question's value and is not used to
     * check the entry.
     */
    fun bind(answerInput: UserInput, submitAction: (UserInput) -> Unit, inputScore: BigFraction) {
        subjectiveLayout.visibility = View.VISIBLE

        inputScoreTextView.text = "分值：${DateFormatter.formatScore(inputScore)}"

        commentLayout.visibility = View.VISIBLE
        val score = answerInput.score
        if (score != null) {
            scoreEditText.setText(DateFormatter.formatScore(score))
        }

        if (answerInput.comment != null) {
            commentEditText.setText(answerInput.comment)
        }

        setPositiveButton("确定") { _, _ ->
            val revisedScore = scoreEditText.text.toString()
            val revisedComment = commentEditText.text.toString()
            val revisedAnswer = reviseAnswer(answerInput, FractionParser.parse(revisedScore), revisedComment)
            submitAction.invoke(revisedAnswer)
        }
    }
    
    /**
     * Builds a fresh object instead of editing the input, so the caller's UserInput stays
     * unchanged and the result holds only id, score and comment.
     */
    fun reviseAnswer(answerInput: UserInput, score: BigFraction?, comment: String?): UserInput {
        val revisedAnswer = UserInput()
        revisedAnswer.id = answerInput.id
        revisedAnswer.score = score
        revisedAnswer.comment = comment
        return revisedAnswer
    }
}

/*
 * Builds a right-or-wrong grading dialog for a subjective answer. bind sets the initial state from
 * the answer's score, wires the two toggle buttons to updateCorrectState and registers the confirm
 * button; questionState is the state they share. On confirm, a correct mark gives the full
 * inputScore and a wrong mark gives zero, so no partial credit can be chosen here. The result is a
 * new UserInput with the original id, the chosen score and the comment text.
 */
package com.ll100.leaf.ui.teacher_homework

import android.app.AlertDialog
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.core.content.ContextCompat
import com.ll100.bang_english.R
import com.ll100.leaf.model.UserInput
import org.apache.commons.math3.fraction.BigFraction

class SubjectiveReviseDialog(context: Context, private val layout: View) : AlertDialog.Builder(context) {

    private val correctButton: Button = layout.findViewById(R.id.question_revise_subjective_dialog_correct)
    private val wrongButton: Button = layout.findViewById(R.id.question_revise_subjective_dialog_wrong)
    val commentEditText = layout.findViewById<EditText>(R.id.question_revise_comment_edit_text)
    private val wrongUncheckImage = ContextCompat.getDrawable(context, R.drawable.ic_wrong_uncheck)!!
    private val rightImage = ContextCompat.getDrawable(context, R.drawable.ic_right)!!
    private val wrongImage = ContextCompat.getDrawable(context, R.drawable.ic_wrong)!!
    private val rightUncheckImage = ContextCompat.getDrawable(context, R.drawable.ic_right_uncheck)!!

    /**
     * True when the answer is marked correct; it is written only through updateCorrectState, so
     * the flag and both buttons' looks stay in step.
     */
    var questionState: Boolean = false
        private set
    
    fun bind(answerInput: UserInput, inputScore: BigFraction, submitAction: (UserInput) -> Unit) {
        // The score must be non-null or this throws. compareTo compares numeric value, so 6/2
        // against 3 opens as correct, while a partial score such as 1 out of 3 opens as wrong.
        updateCorrectState(answerInput.score!!.compareTo(inputScore) == 0)

        // The earlier comment fills the field, so confirming without editing it keeps the old one.
        if (answerInput.comment != null) {
            commentEditText.setText(answerInput.comment)
        }

        correctButton.setOnClickListener { updateCorrectState(true) }
        wrongButton.setOnClickListener { updateCorrectState(false) }

        setPositiveButton("确定") { _, _ ->
            val score = when (questionState) { true -> inputScore; false -> BigFraction.ZERO }
            val comment = commentEditText.text.toString()
            val revisedAnswer = reviseAnswer(answerInput, score, comment)
            submitAction.invoke(revisedAnswer)
        }
    }

    /**
     * Each branch sets selection on both buttons and swaps both icons, so exactly one of them
     * appears checked.
     */
    private fun updateCorrectState(status: Boolean) {
        when (status) {
            true -> {
                questionState = true
                correctButton.isSelected = true
                wrongButton.isSelected = false
                setCompoundImages(rightImage, wrongUncheckImage)
            }
            false -> {
                questionState = false
                wrongButton.isSelected = true
                correctButton.isSelected = false
                setCompoundImages(rightUncheckImage, wrongImage)
            }
        }
    }

    /**
     * setCompoundDrawables draws with each drawable's current bounds, so the bounds are set to the
     * minimum size first; a drawable with its default zero bounds would not be visible.
     */
    fun setCompoundImages(correctImage: Drawable, wrongImage: Drawable) {
        wrongImage.setBounds(0, 0, wrongImage.minimumWidth, wrongImage.minimumHeight)
        correctImage.setBounds(0, 0, correctImage.minimumWidth, correctImage.minimumHeight)
        wrongButton.setCompoundDrawables(wrongImage, null, null, null)
        correctButton.setCompoundDrawables(correctImage, null, null, null)
    }

    fun reviseAnswer(answerInput: UserInput, score: BigFraction, comment: String): UserInput {
        val revisedAnswer = UserInput()
        revisedAnswer.id = answerInput.id
        revisedAnswer.score = score
        revisedAnswer.comment = comment
        return revisedAnswer
    }
}

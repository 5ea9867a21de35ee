/*
 * Shows one student input with a score field and a comment field. bind fills the views and
 * attaches a text watcher that parses each edit as a fraction and reports it, with the input,
 * through onScoreChanged. The watcher from the previous bind is removed first, so a reused view
 * never reports for an earlier input.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Context
import android.text.Editable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.ll100.bang_english.R
import com.ll100.leaf.model.PaperElement
import com.ll100.leaf.model.UserInput
import com.ll100.leaf.utils.DateFormatter
import com.ll100.leaf.utils.FractionParser
import org.apache.commons.math3.fraction.BigFraction

/**
 * Marks one answer of a scored question: shows the student's answer and takes a typed score out of
 * the input's share of the question score, plus a comment.
 */
class HomeworkCheckSubjectiveView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val titleTextView: TextView
    private val answerTextView: TextView
    private val fullScoreTextView: TextView
    private val scoreEditText: EditText
    private val commentEditText: EditText
    /**
     * The watcher attached by the last bind, kept so the next bind can remove it.
     */
    private var scoreWatcher: SimpleTextWatcher? = null

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.homework_check_subjective_view, this)
        titleTextView = findViewById(R.id.homework_check_subjective_title)
        answerTextView = findViewById(R.id.homework_check_subjective_answer)
        fullScoreTextView = findViewById(R.id.homework_check_subjective_full_score)
        scoreEditText = findViewById(R.id.homework_check_subjective_score_edit_text)
        commentEditText = findViewById(R.id.homework_check_subjective_comment_edit_text)
    }

    fun getCommentEditText(): EditText = commentEditText

    /**
     * A score or comment entered earlier (checkedAnswer) is shown in place of the sheet's own; each
     * valid typed score is passed to onScoreChanged, text that is not a number is ignored.
     */
    fun bind(index: Int, questionEntry: PaperElement, answerInput: UserInput, checkedAnswer: UserInput?, onScoreChanged: (BigFraction, UserInput) -> Unit) {
        visibility = VISIBLE
        val question = questionEntry.question!!
        // The full score is question.inputScore for this input, with zero in place of a missing
        // question score.
        val inputScore = question.inputScore(answerInput.questionInputId, questionEntry.questionScore ?: BigFraction.ZERO)
        titleTextView.text = "答案${index + 1}"
        answerTextView.text = answerInput.answerText ?: ""
        // Only this label shows the full score; typed scores are reported without reference to it.
        fullScoreTextView.text = "分值：${DateFormatter.formatScore(inputScore)}"

        // Removed before the setText below, so filling the field is not reported as a score change
        // for any input.
        scoreWatcher?.let { scoreEditText.removeTextChangedListener(it) }
        // For example, a mark of 3 entered earlier shows 3 even when the sheet holds another
        // score; the field starts empty only when both are null.
        val score = checkedAnswer?.score ?: answerInput.score
        scoreEditText.setText(score?.let { DateFormatter.formatScore(it) } ?: "")
        commentEditText.setText(checkedAnswer?.comment ?: answerInput.comment ?: "")

        val watcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(editor: Editable) {
                val typed = try {
                    FractionParser.parse(editor.toString())
                } catch (e: NumberFormatException) {
                    // The return ends only this callback. The field keeps the text, and the caller
                    // keeps the last score it was given.
                    return
                }
                onScoreChanged(typed, answerInput)
            }
        }
        scoreWatcher = watcher
        // Attached after setText, so only the user's own edits fire it.
        scoreEditText.addTextChangedListener(watcher)
    }
}

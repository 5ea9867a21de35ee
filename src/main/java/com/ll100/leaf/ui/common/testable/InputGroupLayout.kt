/*
 * Lays out answer input views over already laid-out text: one AnswerInputView for each
 * inputMapping entry, placed at the horizontal position of a character offset in a text Layout.
 * layoutInputs must run before any style or answer method, since they all read the lateinit
 * inputViews. showAnswer picks the correct, wrong or reset style from the user's input status and
 * then fills the views. Tapping the group can forward the blank and its element children to
 * bridge.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.graphics.Rect
import android.text.Layout
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.ll100.bang_english.R
import com.ll100.leaf.model.InputStatus
import com.ll100.leaf.model.QuestionBlank
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.model.UserInput

class InputGroupLayout(context: Context?, val inputGroup: InputGroup, val input: QuestionBlank, val bridge: SubmitCallback?, val props: QuestionProps) : RelativeLayout(context) {
    /**
     * Keyed by the inputMapping key; for char questions the key is also the index into the
     * answer's characters.
     */
    lateinit var inputViews: MutableMap<Int, AnswerInputView>

    /**
     * Each mapping value pairs a text offset with a width in px. The left margin is the x position
     * of that offset minus paddingLeft, which moves it from text-view coordinates into this
     * layout's coordinates.
     */
    fun layoutInputs(layout: Layout, paddingLeft: Float) {
        inputViews = hashMapOf()
        for (item in inputGroup.inputMapping.entries) {
            val child = AnswerInputView(context)
            val rect = Rect()
            layout.getLineBounds(layout.getLineForOffset(item.value.first), rect)
            val params = RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            params.leftMargin = (layout.getPrimaryHorizontal(item.value.first) - paddingLeft).toInt()
            params.width = item.value.second
            inputViews[item.key] = child
            addView(child, params)
        }
        // props.formatter must be non-null here, or the !! throws; the tap-to-submit listener is
        // installed only when autoAdvance is off.
        if (!props.formatter!!.autoAdvance) {
            setOnClickListener { submit() }
        }
    }

    fun submit() {
        bridge?.onItemsSubmitted(input, inputGroup.element.children)
    }

    fun setNormalStyle() {
        this.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_user_input))
        // Alpha 50 out of 255 makes the background drawable mostly transparent; the same value is
        // used by both status styles.
        this.background.alpha = 50
    }

    fun setCorrectStyle() {
        this.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_user_input_right))
        inputViews.entries.forEach {
            it.value.answerBlankView.setBackgroundColor(ContextCompat.getColor(context,R.color.question_stat_correct))
            it.value.answerTextView.setTextColor(ContextCompat.getColor(context,R.color.question_stat_correct))
        }
        this.background.alpha = 50
    }

    fun setWrongStyle() {
        this.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_user_input_wrong))
        inputViews.entries.forEach {
            it.value.answerBlankView.setBackgroundColor(ContextCompat.getColor(context, R.color.question_stat_wrong))
            it.value.answerTextView.setTextColor(ContextCompat.getColor(context, R.color.question_stat_wrong))
        }
        this.background.alpha = 50
    }

    fun showAnswer(question: Question, userInput: UserInput?) {
        // A null userInput, or any status other than wrong or correct, falls through to
        // resetStyle.
        if (userInput?.status == InputStatus.wrong) {
            setWrongStyle()
        } else if (userInput?.status == InputStatus.correct) {
            setCorrectStyle()
        } else {
            resetStyle()
        }
        // A missing answer text becomes an empty string, so fillAnswer blanks every view instead
        // of failing.
        var charAppeared = userInput?.answerText
        if (charAppeared == null) charAppeared = ""
        val answer = charAppeared.toCharArray()
        fillAnswer(answer, question)
    }

    /**
     * Input questions show the whole answer in every view. Char questions show one character per
     * view, chosen by the key: answer "cat" with keys 0, 1, 3 gives "c", "a", "". Any other
     * question type leaves the views untouched.
     */
    fun fillAnswer(answer: CharArray, question: Question) {
        if (question.type == QuestionType.input) {
            inputViews.entries.forEach { it.value.setAnswer(String(answer)) }
        } else if (question.type == QuestionType.char) {
            inputViews.entries.forEach {
                val def = it.key
                if (def < answer.size) {
                    val char = answer[def]
                    it.value.setAnswer(char.toString())
                } else {
                    it.value.setAnswer("")
                }
            }
        }
    }

    /**
     * Clears the group background and sets every blank bar back to testable_text_color; the text
     * colours are not changed.
     */
    fun resetStyle() {
        this.setBackground(null)
        inputViews.entries.forEach {
            it.value.answerBlankView.setBackgroundColor(ContextCompat.getColor(context, R.color.testable_text_color))
        }
    }
}

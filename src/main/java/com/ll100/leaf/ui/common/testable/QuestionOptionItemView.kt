/*
 * One choice row: a label TextView showing the option value, next to a layout holding a
 * TestableTextView rendered from the option's rich content. bind must run before any state setter
 * that recolors textView, because textView is lateinit. onStatusEvent picks a color state from the
 * stored answer for the question's first input, and only when the event is a checked BooleanState.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ll100.bang_english.R
import com.ll100.leaf.model.InputStatus
import com.ll100.leaf.model.QuestionBlank
import com.ll100.leaf.model.RichContent
import org.jetbrains.anko.dip

class QuestionOptionItemView(context: Context) : LinearLayout(context) {
    val optionTextView: TextView
    val optionValueLayout: LinearLayout
    lateinit var props: QuestionProps
    lateinit var textView: TestableTextView
    var onUserInput: ((input: QuestionBlank, value: String) -> Unit)? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.content_question_option_item, this)
        optionTextView = findViewById(R.id.option_value_text)
        optionValueLayout = findViewById(R.id.option_text_layout)
    }

    fun bind(option: RichContent, props: QuestionProps) {
        optionTextView.text = option.value
        this.props = props
        textView = TestableTextView(context, props)
        // Narrows the layout width by 50dip before rendering; props is the caller's object, so the
        // reduced width stays on it afterwards.
        props.maxWidth = props.maxWidth - context.dip(50)
        val renderer = ContentSpanRenderer(props, context, textView)
        // Each node of the formatted content is visited in order and appended to the renderer's
        // output.
        for (node in option.formattedContent) {
            node.accept(renderer)
        }
        this.textView.text = renderer.output

        this.optionTextView.textSize = props.size
        this.optionValueLayout.addView(this.textView)
    }

    fun setSelectedState() {
        optionTextView.setTextColor(ContextCompat.getColor(context, R.color.white))
        optionTextView.setBackgroundResource(R.drawable.choosed_bg)
    }

    fun setCorrectState() {
        optionTextView.setTextColor(ContextCompat.getColor(context, R.color.question_stat_correct))
        optionTextView.setBackgroundResource(R.drawable.choosed_bg_correct)
        textView.setTextColor(ContextCompat.getColor(context, R.color.question_stat_correct))
    }

    fun setWrongState() {
        optionTextView.setTextColor(ContextCompat.getColor(context, R.color.question_stat_wrong))
        optionTextView.setBackgroundResource(R.drawable.choosed_bg_wrong)
        textView.setTextColor(ContextCompat.getColor(context, R.color.question_stat_wrong))

    }

    fun clearState() {
        optionTextView.setTextColor(ContextCompat.getColor(context, R.color.black))
        // Unlike the other states, this one removes the label background entirely.
        optionTextView.background = null
        textView.setTextColor(ContextCompat.getColor(context, R.color.black))

    }

    fun setDefaultState() {
        optionTextView.setTextColor(ContextCompat.getColor(context, R.color.question_input_color))
        optionTextView.setBackgroundResource(R.drawable.choosed_bg_trans)
        textView.setTextColor(ContextCompat.getColor(context, R.color.testable_text_color))
    }

    fun onStatusEvent(event: Testable) {
        if (event !is BooleanState) return

        // Only the first input is looked up, so the row reflects a single stored answer;
        // props.formatter must already be set, or this throws.
        val inputId = props.question.inputs[0].id
        val formatter = props.formatter!!
        val answerInput = formatter.userInputs[inputId]
        val text = optionTextView.text

        if (!event.isChecked) {
            return
        }

        // A checked event whose stored answer is another option leaves this row as it was, without
        // clearing it.
        if (answerInput?.answerText != text) {
            return
        }

        // Example: a stored answer matching this row's label with status wrong shows the wrong
        // colors; an answer with no status gets the selected style.
        if (answerInput?.status == InputStatus.wrong) {
            setWrongState()
        } else if (answerInput?.status == InputStatus.correct) {
            setCorrectState()
        } else {
            setSelectedState()
        }
    }
}

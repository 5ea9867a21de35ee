package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.text.Layout
import android.text.SpannableStringBuilder
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.core.view.doOnLayout
import com.ll100.bang_english.R
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionBlank
import com.ll100.leaf.model.UserInput

/**
 * Lays out a question's text and overlays one InputGroupLayout per blank, positioned from the
 * text's line layout. setContent must run before either render method, since both read
 * inputGroupMapping.
 */
class QuestionContentLayout(
    val env: Context,
    val props: QuestionProps,
    val intPair: IntPair,
    val bridge: SubmitCallback?
) : RelativeLayout(env) {
    var highlight: Boolean = false
    val inputGroupViews: MutableMap<Int, InputGroupLayout> = HashMap()
    val textView = TestableTextView(env, props)
    var inputGroupMapping: Map<Int, InputGroup> = HashMap()

    init {
        val paramsWrap = RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
            setMargins(0, 0, 0, 20)
        }
        this.layoutParams = paramsWrap
    }

    fun renderInputsWithAnswers() {
        val question = props.question
        val inputs = question.inputs

        // The TextView has no Layout until it has been measured, so positioning waits for a post;
        // if the layout is still null (a list row pushed off screen first), it waits for the next layout.
        this@QuestionContentLayout.textView.post {
            val layout = this@QuestionContentLayout.textView.layout
                ?: return@post this@QuestionContentLayout.textView.doOnLayout { renderInputsWithAnswers() }

            this@QuestionContentLayout.inputGroupMapping.forEach { (key, element) ->
                val params = computeParams(layout, element.start, element.end)

                // Keys of inputGroupMapping index question.inputs; an input at that index that is
                // not a QuestionBlank throws a ClassCastException.
                val blank = inputs[key] as QuestionBlank

                val group = InputGroupLayout(env, element, blank, bridge, this@QuestionContentLayout.props)
                group.layoutInputs(layout, params.leftMargin.toFloat())
                this@QuestionContentLayout.inputGroupViews[key] = group

                // This path requires a formatter; a null formatter throws here rather than
                // rendering without answers.
                val formatter = props.formatter!!
                val answer = formatter.userInputs[blank.id]

                // A blank with no stored answer is filled with an empty array, which clears its
                // boxes.
                group.fillAnswer((answer?.answerText ?: "").toCharArray(), question)
                updateGroup(formatter.pagingEnabled, group, question, answer)

                addView(group, params)
            }
        }
    }

    fun renderInputs() {
        val inputs = props.question.inputs
        this@QuestionContentLayout.textView.post {
            val layout = this@QuestionContentLayout.textView.getLayout()
                ?: return@post this@QuestionContentLayout.textView.doOnLayout { renderInputs() }
            this@QuestionContentLayout.inputGroupMapping.forEach { (key, element) ->
                val params = computeParams(layout, element.start, element.end)

                val blank = inputs[key] as QuestionBlank

                val inputGroupLayout = InputGroupLayout(env, element, blank, bridge, props).apply {
                    layoutInputs(layout, params.leftMargin.toFloat())

                    this@QuestionContentLayout.inputGroupViews[key] = this
                }
                addView(inputGroupLayout, params)
            }
        }
    }


    fun setContent(content: SpannableStringBuilder, mapping: Map<Int, InputGroup>) {
        inputGroupMapping = mapping

        textView.setText(content)
        textView.setTextColor(props.textColor)
        addView(textView)
    }

    /**
     * Relies on the render methods having run: every mapped key must have a view in
     * inputGroupViews, or the !! throws.
     */
    fun onInputAnswered(event: InputAnsweredEvent) {
        val question = props.question

        inputGroupMapping.forEach { (key, _) ->
            val group = inputGroupViews[key]!!
            val blank = question.inputs[key] as QuestionBlank

            if (event.input.id == blank.id) {
                val answer = props.formatter!!.userInputs[blank.id]

                group.fillAnswer((answer?.answerText ?: "").toCharArray(), question)
            }
        }
    }

    fun onInputPresented(event: InputPresentedEvent) {
        val question = props.question
        inputGroupMapping.entries.forEach { (key, _) ->
            val blank = question.inputs[key] as QuestionBlank
            val group = inputGroupViews[key]!!
            if (event.input.id == blank.id) {
                group.setNormalStyle()
            } else {
                group.resetStyle()
            }
        }
    }

    /**
     * Each matching group submits 500 ms later on the main looper, so a group may submit after
     * this view has left the screen.
     */
    fun onUserInput(event: UserInputEvent) {
        // 延迟提交对应的输入组
        inputGroupMapping.forEach { (key, _) ->
            val group = inputGroupViews[key]!!

            if (event.input == group.input) {
                // Handler() binds to the calling thread's Looper, so this must be called on a
                // thread that has one.
                Handler().postDelayed({
                    group.submit()
                }, 500)
            }
        }
    }

    /**
     * The text turns to the warning colour only while the entry the event names is this
     * question's, props.id. The highlight flag keeps the colour from being set again on each
     * event.
     */
    fun onElapsedTime(event: ElapsedTime) {
        if (event.entryId == props.id) {
            if (!highlight) {
                highlight = true
                textView.setTextColor(ContextCompat.getColor(env, R.color.warning))
                textView.invalidate()
            }
        } else {
            if (highlight) {
                highlight = false
                textView.setTextColor(ContextCompat.getColor(env, R.color.testable_text_color))
                textView.invalidate()
            }
        }
    }

    /**
     * Places an overlay over the character range [start, end). For example, start at x=120 and end
     * at x=200 on one line gives leftMargin 120 and width 80.
     */
    private fun computeParams(layout: Layout, start: Int, end: Int): RelativeLayout.LayoutParams {
        val rect = Rect()
        val lineSt = layout.getLineForOffset(start)
        layout.getLineBounds(lineSt, rect)
        val top = rect.top
        val left = layout.getPrimaryHorizontal(start)
        val right = layout.getPrimaryHorizontal(end)

        val params = RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)

        val lineEd = layout.getLineForOffset(end)
        // When the range wraps onto another line, the overlay starts at x=0 of the end line. Its
        // width then runs from 0 to the end offset's x.
        if(lineEd != lineSt && (right - left) < 0) {
            // 跨行时对齐到下一行的左侧
            params.leftMargin = 0
            val rect2 = Rect()
            layout.getLineBounds(lineEd, rect2)
            params.topMargin = rect2.top
        } else {
            // 普通情况定位在这一行里面
            params.leftMargin = left.toInt()
            params.topMargin = top
        }
        params.width = (right - params.leftMargin).toInt()
        return params
    }

    private fun updateGroup(
        correct: Boolean,
        group: InputGroupLayout,
        question: Question,
        input: UserInput?
    ) {
        // The correct flag shows the answer state; otherwise the group and the text colour go back
        // to normal.
        if (correct) {
            group.showAnswer(question, input)
        } else {
            // 恢复原样
            group.resetStyle()
            textView.setTextColor(ContextCompat.getColor(env, R.color.testable_text_color))
            textView.invalidate()
        }
    }

    /**
     * The checks are independent ifs, so an event that is several of these types reaches every
     * matching handler.
     */
    fun dispatchEvent(event: Testable) {
        if (event is InputAnsweredEvent) {
            onInputAnswered(event)
        }

        if (event is InputPresentedEvent) {
            onInputPresented(event)
        }

        if (event is UserInputEvent) {
            onUserInput(event)
        }

        if (event is ElapsedTime) {
            onElapsedTime(event)
        }

        if (event is BooleanState) {
            onBooleanState(event)
        }
    }

    private fun onBooleanState(t: BooleanState) {
        val question = props.question
        val correctOrFalse = t.isChecked
        val formatter = props.formatter!!

        // Skipped until the inputs have been rendered, so a toggle before the post runs does
        // nothing.
        if (inputGroupViews.isNotEmpty()) {
            inputGroupMapping.keys.forEach { key ->
                val blank = question.inputs[key] as QuestionBlank
                val group = inputGroupViews[key]!!
                updateGroup(correctOrFalse, group, question, formatter.userInputs[blank.id])

                // Hiding answers also blanks what is shown in each group.
                if (!correctOrFalse) {
                    group.fillAnswer("".toCharArray(), question)
                }
            }
        }
    }
}

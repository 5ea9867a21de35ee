/*
 * Renders a question's content nodes into spans, turning each blank into a fixed-width image span
 * and recording where that span lands. In the shared cursor, second is the index of the current
 * quote group and first is the blank's index within that group. visit(QuoteNode) opens a group and
 * visits its children; visit(CodeNode) inserts blanks, and insertBlank stores each blank's offset
 * and width in the open group's inputMapping.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ImageSpan
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.ll100.bang_english.R
import com.ll100.leaf.model.CodeNode
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.model.QuoteNode
import com.ll100.leaf.model.TextBlock

class QuestionContentRenderer(env: Context, props: QuestionProps, private val cursor: IntPair, textView: TestableTextView) : ContentSpanRenderer(props, env, textView) {
    private val question = props.question
    private val entries = hashMapOf<Int, InputGroup>()

    override fun visit(node: CodeNode) {
        // Char questions use the smallest width and advance the blank index within the group.
        if (question.type == QuestionType.char) {
            insertBlank("xxs")
            cursor.first += 1
        }
        if (question.type == QuestionType.input) {
            // Input questions take the blank's size from the input at the current group index;
            // this branch leaves first unchanged.
            insertBlank(question.inputs[cursor.second].size)
        }
    }

    /**
     * Returns the live map from group index to InputGroup, not a copy.
     */
    fun measureLineHeight(): MutableMap<Int, InputGroup> {
        return entries
    }

    override fun visit(node: QuoteNode) {
        // Resetting first makes blank numbering restart at 0 in each group; second moves on only
        // after all children have been visited.
        cursor.first = 0
        val start = output.length
        val entry = InputGroup(start, 0, node)

        entries.put(cursor.second, entry)
        for (child in node.children) {
            child.accept(this)
        }

        entry.end = output.length
        cursor.second += 1
    }

    override fun visit(node: TextBlock) {
        val string = node.buildSpannableString()
        output.append(string)
    }

    // The blank is drawn as an image span so that its width can be set
    fun insertBlank(size: String?) {
        val start = output.length
        val string = SpannableString("-")
        val inputDrawable = ContextCompat.getDrawable(context, R.drawable.testbg_null)
        val width = calcBlankWidth(size, props)
        inputDrawable!!.setBounds(0, 0, width, inputDrawable.intrinsicHeight)
        val span = ImageSpan(inputDrawable)
        string.setSpan(span, 0, string.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        output.append(string)
        // Records blank index to a pair of character offset and pixel width; if no group was
        // opened for the current index, nothing is recorded.
        entries[cursor.second]?.inputMapping?.put(cursor.first, Pair(start, width))
    }

    companion object RenderHelper {
        fun calcBlankWidth(size: String?, props: TextStyle): Int {
            // Example: with maxWidth 1000, size M lowercases to m and gives 400; a null or unknown
            // size gives 200.
            val space = when (size?.lowercase()) {
                "xxs" -> 0.09
                "s" -> 0.2
                "m" -> 0.4
                "l" -> 0.5
                "g" -> 0.9
                null -> 0.2
                else -> 0.2
            }
            return (props.maxWidth * space).toInt()
        }

        fun tintDrawable(drawable: Drawable, env: Context): Drawable {
            val tempDrawable = DrawableCompat.wrap(drawable)
            DrawableCompat.setTint(tempDrawable, ContextCompat.getColor(env, R.color.question_input_color))
            return tempDrawable
        }

    }
}

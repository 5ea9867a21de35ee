/*
 * Vertical container that fills itself with the views QuestionContentBuilder makes from a
 * question's content rows or solution rows. It forwards events and answer refreshes only to its
 * QuestionContentLayout children. Each bind creates a fresh IntPair that the whole build shares,
 * so that state carries across the rows of one build but not between builds.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.widget.LinearLayout
import org.jetbrains.anko.dip

class QuestionContentView(val env: Context, val bridge: SubmitCallback?) : LinearLayout(env) {

    lateinit var props: QuestionProps

    /**
     * The view fills the parent's width, with 10dp margins on the left and right.
     */
    init {
        orientation = VERTICAL
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        params.setMargins(context.dip(10), 0, context.dip(10), 0)
        layoutParams = params
    }

    /**
     * Appends views without removing earlier children, so calling this twice shows the content
     * twice.
     */
    fun bindProps(props: QuestionProps) {
        val state = IntPair()
        val question = props.question
        val builder = QuestionContentBuilder(props, env, state, bridge)
        for (row in question.formattedContent) {
            row.accept(builder)
        }
        for (view in builder.layouts) {
            addView(view)
        }
    }

    fun bindSolution(props: QuestionProps) {
        val state = IntPair()
        val question = props.question
        val builder = QuestionContentBuilder(props, env, state, bridge)
        // formattedSolution must be non-null here, or the !! throws a NullPointerException.
        for (row in question.formattedSolution!!) {
            row.accept(builder)
        }
        for (view in builder.layouts) {
            addView(view)
        }
    }

    /** 通知结构树更新。  */
    fun dispatchEvent(event: Testable) {
        // Only QuestionContentLayout children take the event; separators and detail views are skipped.
        for (index in 0 until childCount) {
            val view = getChildAt(index)
            if (view is QuestionContentLayout) {
                view.dispatchEvent(event)
            }
        }
    }

    /**
     * Re-renders the inputs of each QuestionContentLayout child from its stored answers; other
     * children are left untouched.
     */
    fun resetAll() {
        for (index in 0 until childCount) {
            val view = getChildAt(index)
            if (view is QuestionContentLayout) {
                view.renderInputsWithAnswers()
            }
        }
    }

    /**
     * Makes the same per-child call as resetAll.
     */
    fun playAll() {
        for (index in 0 until childCount) {
            val view = getChildAt(index)
            if (view is QuestionContentLayout) {
                view.renderInputsWithAnswers()
            }
        }
    }

}

/*
 * Each row draws a similar question with its correct answers filled in. The row's replace button
 * rewrites the stored cart id list, posts the change events and closes the activity.
 */
package com.ll100.leaf.ui.teacher_cart

import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_english.R
import com.ll100.leaf.model.QuestionInterpretation
import com.ll100.leaf.model.UserInput
import com.ll100.leaf.ui.common.testable.QuestionContentView
import com.ll100.leaf.ui.common.testable.QuestionPresenter
import com.ll100.leaf.ui.common.testable.QuestionProps
import org.greenrobot.eventbus.EventBus

/**
 * Lists the questions similar to one cart question; choosing one puts it into the cart in place of
 * the question with questionId.
 */
class SimilarAdapter(questionBoxes: ArrayList<QuestionInterpretation>, val activity: CartSimilarActivity, private val questionId: Long) :
        BaseQuickAdapter<QuestionInterpretation, BaseViewHolder>(R.layout.cart_similar_item, questionBoxes) {

    override fun convert(holder: BaseViewHolder, questionBox: QuestionInterpretation) {
        val question = questionBox.question
        holder.itemView.findViewById<TextView>(R.id.category).text = question.category.name

        val contentLayout = holder.itemView.findViewById<LinearLayout>(R.id.content_layout)
        // Rows are recycled, so the content of an earlier question is removed before the new view
        // is added.
        contentLayout.removeAllViews()
        // Posted so that layout has happened first, because the question view is built with
        // measuredWidth, which is not known before layout.
        contentLayout.post {
            val presenter = QuestionPresenter(mContext)
            // The correct inputs from this question's detail are entered as user inputs, so the
            // view shows the answers. If no detail matches, the answers stay blank.
            questionBox.interpretation.questionDetails.firstOrNull { it.questionId == question.id }?.correctInputs?.forEach {
                presenter.userInputs[it.id] = UserInput(it, true)
            }
            val props = QuestionProps(17f, contentLayout.measuredWidth, question, null, presenter, question.id,
                    ContextCompat.getColor(mContext, R.color.testable_text_color), false, false)
            val questionContentView = QuestionContentView(mContext, null)
            questionContentView.bindProps(props)
            contentLayout.addView(questionContentView)
        }

        holder.itemView.findViewById<Button>(R.id.similar_replace).setOnClickListener {
            replaceQuestion(question.id)
        }
    }

    /**
     * Swaps questionId for the chosen id at the same place in the stored cart, then asks the cart
     * screen to reload.
     */
    private fun replaceQuestion(newQuestionId: Long) {
        val questionIds = ArrayList(activity.session.selectedCartQuestionIdsPref.get() ?: listOf())
        val index = questionIds.indexOf(questionId)
        // Replacing at the same index keeps the question's place in the cart. If the old id is no
        // longer there, the new one is added at the end.
        if (index >= 0) {
            questionIds[index] = newQuestionId
        } else {
            questionIds.add(newQuestionId)
        }
        // distinct drops a repeat when the chosen question is already in the cart. Example:
        // replacing 7 with 9 in [5, 7, 9] gives [5, 9, 9], which is saved as [5, 9].
        activity.session.selectedCartQuestionIdsPref.set(questionIds.distinct())
        EventBus.getDefault().post(AmountChangeEvent())
        EventBus.getDefault().post(QuestionBoxRemovedEvent())
        activity.finish()
    }
}

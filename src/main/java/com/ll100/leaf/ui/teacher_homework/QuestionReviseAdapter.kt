/*
 * Fills each answer input's row by binding a QuestionReviseEditView with the input's position, the
 * shared question element and the submit callback.
 */
package com.ll100.leaf.ui.teacher_homework

import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_english.R
import com.ll100.leaf.model.PaperElement
import com.ll100.leaf.model.UserInput

class QuestionReviseAdapter(private val answerInputs: List<UserInput>, private val questionEntry: PaperElement, private val submitAction: (UserInput) -> Unit) : com.chad.library.adapter.base.BaseQuickAdapter<UserInput, BaseViewHolder>(R.layout.question_revise_item, answerInputs) {
	override fun convert(holder: BaseViewHolder, answerInput: UserInput) {
		val view = holder.itemView

		// indexOf finds the first equal element, so duplicate inputs share a position, and an
		// absent input gives -1.
		val elementPosition = answerInputs.indexOf(answerInput)
		val subjectiveLayout = view.findViewById<QuestionReviseEditView>(R.id.question_revise_item_subjective_layout)
		subjectiveLayout.bind(elementPosition, questionEntry, answerInput, submitAction)
	}
}

package com.ll100.leaf.ui.teacher_homework

import c.d.a.c.a.e_2
import com.ll100.bang_english.R
import com.ll100.leaf.model.PaperElement
import com.ll100.leaf.model.UserInput

/**
 * Each row binds one student answer against the same question element.
 */
class QuestionReviseAdapter(private val answerInputs: List<UserInput>, private val questionEntry: PaperElement, private val submitAction: (UserInput) -> Unit) : c.d.a.c.a.c_2<UserInput, e_2>(R.layout.question_revise_item, answerInputs) {
	override fun a(holder: e_2, answerInput: UserInput) {
		val view = holder.itemView

		// indexOf returns the first equal item, so duplicate inputs share one position; a missing
		// item gives -1.
		val elementPosition = answerInputs.indexOf(answerInput)
		val subjectiveLayout = view.findViewById<QuestionReviseEditView>(R.id.question_revise_item_subjective_layout)
		subjectiveLayout.bind(elementPosition, questionEntry, answerInput, submitAction)
	}
}

/*
 * Reports whether the provider's homework paper is finished, and a missing paper counts as not
 * finished.
 */
package com.ll100.leaf.ui.teacher_homework

class HomeworkFinishChecker internal constructor(private val provider: HomeworkProvider) {

	val isNotFinished: Boolean
		get() = !isFinished

	val isFinished: Boolean
		get() {
			val homework = provider.homeworkPaper ?: return false
			return homework.isFinished
		}
}

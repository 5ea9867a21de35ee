/*
 * Combines a local flag set by markAnswered with the helper's finished state; once marked it stays
 * true for the object's life, as nothing resets it.
 */
package com.ll100.leaf.ui.student_homework

/**
 * Whether the student has answered a test-paper homework: true once the homework paper is
 * finished, or after markAnswered when a submitted answer sheet comes back from the answer page.
 */
class HomeworkAnswerState(private val helper: HomeworkStatusHelper) {
    private var answered = false

    fun markAnswered() {
        answered = true
    }

    fun isAnswered(): Boolean {
        return answered || helper.isHomeworkFinished()
    }
}

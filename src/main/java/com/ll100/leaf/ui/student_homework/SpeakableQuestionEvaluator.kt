/*
 * Builds a one-line result message and shows it in a dialog titled with the courseware name.
 * Subscribed accounts see the standard's label followed by the formatted grade; all others see the
 * fixed completed text.
 */
package com.ll100.leaf.ui.student_homework

import com.ll100.leaf.account.Courseware2
import com.ll100.leaf.account.PaperSummary
import com.ll100.leaf.account.TestPaper
import com.ll100.leaf.account.UserProfile
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.utils.ScoreFormatter

/**
 * Shows the graded result of a just-submitted test-paper homework. Accounts without a
 * subscription for the paper's ticket see only that it is done; onFinished runs once the student
 * confirms.
 */
class SpeakableQuestionEvaluator(private val activity: BaseActivity) {

    fun evaluate(homework: Courseware2, testPaper: TestPaper, answerSheet: PaperSummary, account: UserProfile, onFinished: () -> Unit) {
        val message = if (account.subscribed(testPaper.ticketCode)) {
            val standard = testPaper.standard
            // The answer sheet's accuracy becomes a grade on the paper's own standard, which the
            // next line formats after the standard's label.
            val grade = ScoreFormatter.gradeOf(answerSheet.accuracy, standard)
            "${standard.label()} ${ScoreFormatter.formatScore(standard, grade)}"
        } else {
            "已完成"
        }
        activity.showMessageDialog(message, homework.coursewareName).subscribe { onFinished() }
    }
}

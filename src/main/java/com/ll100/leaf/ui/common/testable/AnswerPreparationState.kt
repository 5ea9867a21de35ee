/*
 * Runs the waiting phase before a spoken answer. applyTheme stops playback and shows a countdown
 * of the question's waiting time along with a start button. When the countdown completes, or when
 * the button is tapped, the panel switches to record mode and the question is shown. onResume then
 * restores the dimmed control and hides the start button.
 */
package com.ll100.leaf.ui.common.testable

import android.view.View
import com.ll100.leaf.model.PaperElement
import com.ll100.leaf.ui.common.speakable.QuestionSpeakablePanel
import com.ll100.leaf.utils.CountdownTimer
import java.math.BigDecimal

// 准备答题状态，对应@see QuestionSpeakablePanel
class AnswerPreparationState(val entry: PaperElement) : SpeakablePresenter() {

    override fun applyTheme(controller: ExamController) {
        super.applyTheme(controller)

        controller.mediaPlayer.stop()

        panel.setPromptText("请准备答题")
        panel.evaluatorControlButton.alpha = .5f
        panel.setButtonText(panel.evaluatorRightButton, "开始答题")

        panel.buttonTag = QuestionSpeakablePanel.ControlType.waiting

        // A null waitingTime counts as zero. entry.question must be non-null here and in both
        // completion paths, or the !! throws.
        val defaultWaitingTime = entry.question!!.waitingTime ?: BigDecimal.ZERO
        CountdownTimer.observeRemaining(defaultWaitingTime.toDouble())
                .subscribe({
                    panel.showReadyTime(it, defaultWaitingTime)
                }, { }) {
                    panel.buttonTag = QuestionSpeakablePanel.ControlType.record

                    val question = entry.question!!
                    controller.showQuestion(question)
                }.addTo(disposeBag)

        controller.dispatchEntrySelected(entry)

        panel.evaluatorRightButton.setOnClickListener {
            beginRecording(controller)
        }
    }

    /**
     * Lets the student skip the wait, reaching the same state as countdown completion. It also
     * hides the start button so it cannot be tapped again.
     */
    private fun beginRecording(controller: ExamController) {
        panel.evaluatorRightButton.visibility = View.GONE

        panel.buttonTag = QuestionSpeakablePanel.ControlType.record

        val question = entry.question!!
        controller.showQuestion(question)
    }
    override fun onResume(controller: ExamController) {
        super.onResume(controller)
        // Undoes the half opacity set in applyTheme.
        panel.evaluatorControlButton.alpha = 1.0f
        panel.evaluatorRightButton.visibility = View.GONE
    }
}

/*
 * Puts the speaking panel into play mode and disables its evaluator button in both cases, showing
 * a completed prompt when the controller is finished and a preview-only prompt otherwise.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.ui.common.speakable.QuestionSpeakablePanel

internal class SpeakableStatusUpdater(): SpeakablePresenter() {
    override fun applyTheme(controller: ExamController) {
        super.applyTheme(controller)

        panel.buttonTag = QuestionSpeakablePanel.ControlType.play

        if (controller.isFinished) {
            panel.showPrompt("该题目已完成")
            panel.evaluatorControlButton.isEnabled = false
        } else {
            panel.showPrompt("预览状态不可答题")
            panel.evaluatorControlButton.isEnabled = false
        }
    }
}

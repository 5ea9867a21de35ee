/*
 * Speakable presenter for playback. When the activity has answerSheet3 or revision items, tapping
 * play sets the pause tag, prepares the stages, then begins the modes. A failure restores the play
 * tag and shows the error. Otherwise it shows a preview prompt and disables the control button.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.ui.common.speakable.QuestionSpeakablePanel

class PlaybackPresenter : SpeakablePresenter() {
  override fun applyTheme(controller: ExamController) {
    super.applyTheme(controller)

    if (controller.containerActivity.answerSheet3 != null || controller.containerActivity.revisionItems.isNotEmpty()) {
      panel.showPrompt("点击按钮开始播放")
      panel.buttonTag = QuestionSpeakablePanel.ControlType.play

      panel.actionButtonTap(QuestionSpeakablePanel.ControlType.play)
          .subscribe { event ->
            panel.buttonTag = QuestionSpeakablePanel.ControlType.pause
            // This inner subscription also goes into disposeBag, so pausing or destroying cancels
            // a preparation still in progress.
            controller.prepareStages()
                .subscribe({
                  controller.beginModes()
                }, { error ->
                  panel.buttonTag = QuestionSpeakablePanel.ControlType.play
                  controller.containerActivity.showError(error)
                })
                .addTo(disposeBag)
          }
          .addTo(disposeBag)
    } else {
      panel.showPrompt("预览状态不可答题")
      panel.evaluatorControlButton.isEnabled = false
    }
  }

  override fun onDestroy(controller: ExamController) {
    super.onDestroy(controller)
    // Stops the player after the base class has cleared the subscriptions.
    controller.mediaPlayer.stop()
  }
}

/*
 * Opening panel for a task. It shows "1/N" and the ready state. Each click on the control button
 * switches to the playing look, which disables the button, and then asks the view model for
 * recording permission. If permission is granted, sentence 0 plays with false passed to
 * playSentence. Otherwise the ready state returns so the user can try again.
 */
package com.ll100.leaf.ui.common.speakable

import android.content.Context
import com.jakewharton.rxbinding2.view.RxView
import com.ll100.bang_english.R
import androidx.core.content.ContextCompat
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function

class TaskSpeakableView : BaseSpeakablePanel {
  constructor(context: Context) : super(context)

  override fun setup(viewModel: SpeakableViewModel) {
    super.setup(viewModel)
    evaluatorCount.text = "1/${viewModel.sentenceCount}"
    this.showReady()

    RxView.clicks(this.evaluatorControlButton)
        .flatMap(Function<Any, Observable<Boolean>> {
          this.showPlaying()
          viewModel.recordingPermission()
        })
        .subscribe(Consumer<Boolean> { permitted ->
          if (permitted) {
            viewModel.playSentence(0, false)
          } else {
            // showReady re-enables the button that showPlaying disabled.
            this.showReady()
          }
        })
  }

  private fun showReady() {
    this.evaluatorPrompt.text = "点击按钮开始作业"
    this.evaluatorControlButton.background = ContextCompat.getDrawable(context, R.drawable.player_control_start_inverse)
    this.evaluatorControlButton.isEnabled = true
  }

  private fun showPlaying() {
    this.evaluatorPrompt.text = "正在播放课文"
    this.evaluatorControlButton.background = ContextCompat.getDrawable(context, R.drawable.player_control_pause_inverse)
    this.evaluatorControlButton.isEnabled = false
  }
}

package com.ll100.leaf.ui.common.speakable

import android.content.Context
import c.i.a.b.a_2
import com.ll100.bang_english.R
import androidx.core.content.ContextCompat
import d.a.e_2
import d.a.p.d_2
import d.a.p.h_2

/**
 * Entry panel: the first tap asks for recording permission, then plays sentence 0.
 */
class TaskSpeakableView : BaseSpeakablePanel {
  constructor(context: Context) : super(context)

  override fun setup(viewModel: SpeakableViewModel) {
    super.setup(viewModel)
    evaluatorCount.text = "1/${viewModel.sentenceCount}"
    this.showReady()

    a_2.a(this.evaluatorControlButton)
        .b(h_2<Any, e_2<Boolean>> {
          // The button is disabled during the permission request, which blocks repeated taps.
          this.showPlaying()
          viewModel.recordingPermission()
        })
        .c(d_2<Boolean> { permitted ->
          if (permitted) {
            viewModel.playSentence(0, false)
          } else {
            // Permission was refused, so the button is enabled again for another try.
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

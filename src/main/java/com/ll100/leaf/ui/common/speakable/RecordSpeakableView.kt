/*
 * Panel shown for recording. A click on the control button resets the view model, and the left
 * button replays the sentence from the lesson text. prepareViews runs before the prompt and
 * buttons are set.
 */
package com.ll100.leaf.ui.common.speakable

import android.content.Context
import com.ll100.bang_english.R
import androidx.core.content.ContextCompat

class RecordSpeakableView : BaseSpeakablePanel {
  constructor(context: Context) : super(context)

  override fun setup(viewModel: SpeakableViewModel) {
    super.setup(viewModel)

    prepareViews(viewModel)

    this.evaluatorPrompt.text = "点击话筒开始跟读录音"
    this.evaluatorControlButton.background = ContextCompat.getDrawable(context, R.drawable.player_control_record_inverse)

    // The index is captured now, so the retry button replays this sentence even if currentIndex
    // changes later.
    val index = viewModel.currentIndex
    this.evaluatorControlButton.setOnClickListener(RecordClickListener(viewModel))
    this.setButtonText(this.evaluatorLeftButton, "重听播放课文")
    this.setButtonAction(this.evaluatorLeftButton, RecordRetryAction(viewModel, index))
  }
}

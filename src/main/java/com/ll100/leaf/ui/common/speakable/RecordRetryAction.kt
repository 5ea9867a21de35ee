/*
 * Callback that replays the sentence at a fixed index, passing true to playSentence.
 */
package com.ll100.leaf.ui.common.speakable

internal class RecordRetryAction(private val viewModel: SpeakableViewModel,
                                 private val index: Int) : Function0<Unit> {
  override fun invoke() {
    viewModel.playSentence(index, true)
  }
}

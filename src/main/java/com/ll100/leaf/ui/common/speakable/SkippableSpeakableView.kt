/*
 * Plays the current sentence through a SpeakablePlayback and mirrors its progress and playing
 * state on the bar and control button. It also offers pause, resume and skip. The button's tag,
 * set by showPlaying and showPaused, decides whether a click pauses or resumes.
 */
package com.ll100.leaf.ui.common.speakable

import android.content.Context
import com.ll100.bang_english.R
import com.ll100.leaf.utils.PlaybackState
import androidx.core.content.ContextCompat

class SkippableSpeakableView : BaseSpeakablePanel {
  constructor(context: Context) : super(context)

  override fun setup(viewModel: SpeakableViewModel) {
    super.setup(viewModel)

    // The playing look is shown before any playback event arrives.
    showPlaying()

    this.prepareViews(viewModel)

    val playback = viewModel.getSentence(viewModel.currentIndex)

    // An error on progress resets the bar to 0.
    playback.progress.subscribe({ this.evaluatorProgress.progress = it }, { this.evaluatorProgress.progress = 0 })
    playback.playing.subscribe({ isPlaying ->
      if (isPlaying) {
        this.showPlaying()
      } else {
        this.showPaused()
      }
    }, PlaybackErrorConsumer)

    this.evaluatorControlButton.setOnClickListener {
      // Any tag other than PLAYING resumes playback.
      if (this.evaluatorControlButton.tag == PlaybackState.PLAYING) {
        playback.pause()
      } else {
        playback.resume()
      }
    }
    this.setButtonText(this.evaluatorRightButton, "跳过播放")
    this.evaluatorRightButton.setOnClickListener(SkipClickListener(playback))

    // Called last because progress is a PublishSubject, which does not replay values to later
    // subscribers. Subscribing before start means no early values are lost.
    playback.start()
  }

  private fun showPaused() {
    this.evaluatorPrompt.text = "点击继续播放"
    this.evaluatorControlButton.background = ContextCompat.getDrawable(context, R.drawable.player_control_start_inverse)
    this.evaluatorControlButton.tag = PlaybackState.PAUSED
  }

  private fun showPlaying() {
    this.evaluatorPrompt.text = "正在播放课文"
    this.evaluatorControlButton.background = ContextCompat.getDrawable(context, R.drawable.player_control_pause_inverse)
    this.evaluatorControlButton.tag = PlaybackState.PLAYING
  }
}

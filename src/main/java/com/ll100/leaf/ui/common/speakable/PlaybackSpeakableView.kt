/*
 * Panel that replays the recording in the view model's currentRecord. The control button's tag
 * holds a PlaybackState, which showIdle, showPaused and showPlaying set. The click handler reads
 * the tag to decide whether to start, pause or resume. startPlayback builds a new SpeakablePlayer
 * from the record's entries and audio URI, and binds its volume, progress, state and status
 * streams to the views. It then starts the player, with the button disabled until a status
 * arrives.
 */
package com.ll100.leaf.ui.common.speakable

import android.content.Context
import android.net.Uri
import android.view.View
import androidx.core.content.ContextCompat
import com.ll100.bang_english.R
import com.ll100.leaf.utils.PlaybackState
import io.reactivex.functions.Consumer

class PlaybackSpeakableView : BaseSpeakablePanel {
  private var player: SpeakablePlayer? = null

  constructor(context: Context) : super(context)

  override fun setup(viewModel: SpeakableViewModel) {
    super.setup(viewModel)

    showIdle()

    // The tag works as the state machine. ENDED starts a fresh player, PLAYING pauses and PAUSED
    // resumes. Pause and resume need player to have been set by an earlier startPlayback.
    this.setButtonAction(this.evaluatorControlButton) {
      if (PlaybackState.ENDED == this.evaluatorControlButton.tag) {
        this.startPlayback(viewModel)
      } else if (PlaybackState.PLAYING == this.evaluatorControlButton.tag) {
        player!!.pause()
      } else if (PlaybackState.PAUSED == this.evaluatorControlButton.tag) {
        player!!.resume()
      }
    }
  }

  private fun showIdle() {
    this.evaluatorProgress.setProgress(0)
    this.evaluatorPrompt.text = "点击按钮播放录音"
    this.evaluatorControlButton.background = ContextCompat.getDrawable(context, R.drawable.player_control_start_inverse)
    // ENDED marks the idle state, so the next click starts a new playback rather than resuming.
    this.evaluatorControlButton.tag = PlaybackState.ENDED
    this.evaluatorCount.text = ""
  }

  private fun showPaused() {
    this.evaluatorPrompt.text = "点击继续播放"
    this.evaluatorControlButton.background = ContextCompat.getDrawable(context, R.drawable.player_control_start_inverse)
    this.evaluatorControlButton.tag = PlaybackState.PAUSED
  }

  private fun showPlaying() {
    this.evaluatorCount.visibility = View.VISIBLE
    this.evaluatorPrompt.text = "正在播放录音"
    this.evaluatorControlButton.background = ContextCompat.getDrawable(context, R.drawable.player_control_pause_inverse)
    this.evaluatorControlButton.tag = PlaybackState.PLAYING
  }

  private fun startPlayback(viewModel: SpeakableViewModel) {
    val uri = getAudioUri(viewModel)

    // Each start creates a new player from the current record, which must not be null here.
    this.player = viewModel.createPlayer(viewModel.currentRecord!!.entries, uri)
    val player = this.player!!

    player.volumes().subscribe(Consumer<Double> { volume ->
      this.evaluatorProgress.progress = (volume / this.player!!.currentTime()!! * 100).toInt()
    })
    player.progress().subscribe(Consumer<Int> { count ->
      this.evaluatorCount.text = "${count + 1}/${viewModel.sentenceCount}"
    })
    player.playbackEvents().subscribe({ playbackEvent ->
      if (playbackEvent == PlaybackState.PLAYING) {
        this.showPlaying()
      }

      if (playbackEvent == PlaybackState.ENDED) {
        this.showIdle()
      }

      if (playbackEvent == PlaybackState.PAUSED) {
        this.showPaused()
      }
    }, {
      // Any error in the state stream returns the panel to idle.
      this.showIdle()
    })

    // The first count and the playing look are shown right away, before the player emits anything.
    this.evaluatorCount.text = "1/${viewModel.sentenceCount}"
    this.showPlaying()
    // The button stays disabled until statusText emits or fails. A failure also resets to idle.
    this.evaluatorControlButton.isEnabled = false

    player.statusText().subscribe({
      this.evaluatorControlButton.isEnabled = true
    }, {
      this.evaluatorControlButton.isEnabled = true
      this.showIdle()
    })

    // The player is started only after every subscription above is in place.
    player.start()
  }

  private fun getAudioUri(viewModel: SpeakableViewModel): Uri {
    val homework = viewModel.currentRecord!!
    return Uri.parse(homework.audioUrl())
  }
}

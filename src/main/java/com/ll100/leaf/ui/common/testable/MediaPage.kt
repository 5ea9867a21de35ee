/*
 * Plays one media url through the controller's shared media player and mirrors the player's state
 * on the panel. applyTheme wires the play and pause controls, resets the panel and then prepares
 * the source. Preparing stops the player and disables the control button until loading finishes.
 * When loading succeeds it binds the time and state events and then plays. Progress reaching the
 * duration, or an ENDED event, asks the controller to advance. All subscriptions go to disposeBag,
 * and the playback ones are also tracked in playbackEvents so that preparing again can drop the
 * old ones.
 */
package com.ll100.leaf.ui.common.testable

import android.net.Uri
import android.view.View
import com.ll100.leaf.ui.common.speakable.QuestionSpeakablePanel.ControlType
import com.ll100.leaf.utils.PlaybackState
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

open class MediaPage(private val url: String, val duration: Double) : SpeakablePresenter() {

    /**
     * Holds only the time and state subscriptions, so each bindPlaybackEvents call can dispose the
     * previous pair before subscribing again. clear keeps the container reusable, which dispose
     * would not.
     */
    private val playbackEvents = CompositeDisposable()

    override fun applyTheme(controller: ExamController) {
        panel.controlClicks(ControlType.play, ControlType.pause)
            .subscribe {
                // While the player still has no source, pressing either button runs preparation
                // again instead of forwarding play or pause.
                if (controller.mediaPlayer.state == PlaybackState.PENDING) {
                    preparePlayback(controller)
                    return@subscribe
                }

                when (it) {
                    ControlType.play -> controller.mediaPlayer.play()
                    ControlType.pause -> controller.mediaPlayer.pause()
                    else -> Unit
                }
            }
            .addTo(disposeBag)

        // Shows the start prompt first. A successful prepare then plays, and the PLAYING event
        // switches the prompt.
        resetPanel()

        preparePlayback(controller)
    }

    fun bindPlaybackEvents(controller: ExamController) {
        playbackEvents.clear()
        controller.mediaPlayer.timeUpdateSubject
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { seconds ->
                panel.updateProgress(seconds, duration)
                // Reaching the declared duration advances even if the player has not reported
                // ENDED. For example, with a duration of 30.0, an update of 30.0 calls playNext.
                if (seconds >= duration) {
                    controller.playNext()
                }
            }
            .also { playbackEvents.add(it) }
            .addTo(disposeBag)

        controller.mediaPlayer.eventSubject
            .subscribe ({ state ->
                when (state) {
                    PlaybackState.PLAYING -> showPlayingPrompt()
                    PlaybackState.PAUSED -> showResumePrompt()
                    PlaybackState.ENDED -> {
                        controller.playNext()
                        Unit
                    }
                    else -> Unit
                }
            }, {
                // An error on the state stream puts the panel back to its start prompt.
                controller.activity().showError(it)
                resetPanel()
            })
            .also { playbackEvents.add(it) }
            .addTo(disposeBag)
    }

    fun preparePlayback(controller: ExamController) {
        controller.mediaPlayer.stop()
        // The button stays disabled while loading and is enabled again by doFinally, whether the
        // load succeeds or fails.
        panel.evaluatorControlButton.isEnabled = false
        controller.mediaPlayer.prepareSource(Uri.parse(url))
            .doFinally {
                panel.evaluatorControlButton.isEnabled = true
            }
            .subscribe({
                // Events are bound only after the source has loaded, and playback starts right
                // after.
                bindPlaybackEvents(controller)
                controller.mediaPlayer.play()
            }, {
                controller.activity().showError(it)
                resetPanel()
            })
            .addTo(disposeBag)
    }

    fun showResumePrompt() {
        panel.setPromptText("点击按钮继续播放")
        panel.buttonTag = ControlType.play
    }

    override fun onDestroy(controller: ExamController) {
        super.onDestroy(controller)
        // Stops the shared player so playback does not continue after this page is destroyed.
        controller.mediaPlayer.stop()
    }

    fun showPlayingPrompt() {
        panel.setPromptText("正在播放")
        panel.buttonTag = ControlType.pause
    }

    fun resetPanel() {
        panel.evaluatorCount.visibility = View.GONE
        panel.showPrompt("点击按钮开始播放")
        panel.buttonTag = ControlType.play
    }
}

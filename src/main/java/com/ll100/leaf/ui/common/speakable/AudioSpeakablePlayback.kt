/*
 * Plays one timed segment of a shared AudioPlayer and reports its progress as a percentage from 0
 * to 100 on the progress subject. start subscribes to the player's time updates, which turn the
 * current time into a share of the segment, and also listens for the player's ENDED event. Either
 * path, or finish, ends in completeProgress. start must run before finish, because
 * completeProgress disposes the subscription that start stores. playing maps PLAYING and PAUSED
 * events to true and false.
 */
package com.ll100.leaf.ui.common.speakable

import com.ll100.leaf.model.TimedContent
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.PlaybackState
import com.ll100.leaf.utils.PlayerEvents
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject

class AudioSpeakablePlayback(private val speakableItem: TimedContent, private val audioPlayer: AudioPlayer) : SpeakablePlayback {
  private var playbackDisposable: Disposable? = null
  override val progress: PublishSubject<Int> = PublishSubject.create()
  override val playing: Observable<Boolean> = PlayerEvents.observeEventsOf(audioPlayer, PlaybackState.PLAYING, PlaybackState.PAUSED)
      .map(PlayingFilter.PLAYING_FILTER)

  override fun pause() {
    this.audioPlayer.pause()
  }

  override fun resume() {
    this.audioPlayer.play()
  }

  override fun start() {
    // Kept so completeProgress can stop the time updates once the segment is done.
    playbackDisposable = PlayerEvents.observeTimeUpdate(audioPlayer)
        .subscribe(Consumer<Double> { currentTime ->
          val timeOffset = speakableItem.time!!
          val duration = speakableItem.duration!!
          // Times before the segment's start are clamped to 0. For example, with time 10.0,
          // duration 4.0 and currentTime 12.0, value is 2.0, percentage 0.5 and progressValue 50.
          // At 14.0 the value reaches 100 and the else branch runs.
          val value = Math.max(currentTime - timeOffset, 0.0)
          val percentage = value / duration

          val progressValue = (100 * percentage).toInt()

          if (progressValue < 100) {
            this.progress.onNext(progressValue)
          } else {
            this.audioPlayer.pause()
            this.completeProgress()
          }
        })

    // take(1) means only the first ENDED event completes progress. Errors are passed on to
    // progress subscribers.
    PlayerEvents.observeEventsOf(audioPlayer, PlaybackState.ENDED).take(1L).subscribe({
      this.completeProgress()
    }, {
      this.progress.onError(it)
    })

    this.audioPlayer.play()
  }

  override fun finish() {
    val timeOffset = speakableItem.time!!
    val duration = speakableItem.duration!!
    this.audioPlayer.seekTo(timeOffset + duration)
    this.audioPlayer.pause()
    this.completeProgress()
  }

  /**
   * 100 is emitted before onComplete so subscribers see a full bar. The time subscription is then
   * disposed so that no value follows completion.
   */
  private fun completeProgress() {
    this.progress.onNext(100)
    this.progress.onComplete()
    this.playbackDisposable!!.dispose()
  }
}

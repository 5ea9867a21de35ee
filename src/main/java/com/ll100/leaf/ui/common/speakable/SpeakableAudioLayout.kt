/*
 * Plays one recording URL through its own AudioPlayer, with the control button's tag holding the
 * shown PlaybackState so a tap knows whether to pause, resume or start. Starting prepares the
 * source, then subscribes to position updates and player events that keep the tag, icon and
 * progress in step. All subscriptions live in one CompositeDisposable. setup and detaching both
 * stop the player and clear that composite, so no earlier listener drives the views.
 */
package com.ll100.leaf.ui.common.speakable

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.ll100.bang_english.R
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.DateFormatter
import com.ll100.leaf.utils.PlaybackState
import com.ll100.leaf.utils.PlayerEvents
import io.reactivex.disposables.CompositeDisposable
import kotterknife.bindView

/**
 * Player bar for a whole recording: one button that starts, pauses and resumes it, with the
 * position, the length and a progress bar.
 */
class SpeakableAudioLayout(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    val controlButton: ImageButton by bindView(R.id.speakable_audio_control)
    val currentTimeTextView: TextView by bindView(R.id.speakable_audio_current_time)
    val totalTimeTextView: TextView by bindView(R.id.speakable_audio_total_time)
    val progressBar: ProgressBar by bindView(R.id.speakable_audio_progress)

    /**
     * One player per layout; it is stopped but kept across setup calls.
     */
    private val audioPlayer = AudioPlayer()
    private val disposables = CompositeDisposable()
    private var audioUri: Uri? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.view_speakable_audio, this)
    }

    /**
     * Stops anything playing and waits for a tap to play the given recording.
     */
    fun setup(audioUrl: String) {
        // Stopping and clearing first drops the previous recording's listeners before the new URI
        // is stored.
        audioPlayer.stop()
        disposables.clear()
        audioUri = Uri.parse(audioUrl)
        showPending()

        controlButton.setOnClickListener {
            // Any other tag, including PENDING after an end or a failure, prepares the source
            // again from the start.
            when (controlButton.tag) {
                PlaybackState.PLAYING -> audioPlayer.pause()
                PlaybackState.PAUSED -> audioPlayer.play()
                else -> startPlayback()
            }
        }
    }

    private fun startPlayback() {
        // Disabled while preparing so repeated taps can't start a second prepare; doFinally
        // enables it again on success or failure.
        controlButton.isEnabled = false
        disposables.add(audioPlayer.prepareSource(audioUri)
            .doFinally { controlButton.isEnabled = true }
            .subscribe({
                // These subscriptions are made only after the source is prepared and before play
                // is called, so they are in place when playback starts.
                disposables.add(PlayerEvents.observeTimeUpdate(audioPlayer).subscribe { position ->
                    updateProgress(position, audioPlayer.duration)
                })
                disposables.add(PlayerEvents.observeEvents(audioPlayer).subscribe({ state ->
                    when (state) {
                        PlaybackState.PLAYING -> showPlaying()
                        PlaybackState.PAUSED -> showPaused()
                        PlaybackState.ENDED -> showPending()
                        else -> {
                        }
                    }
                }, { showPending() }))
                audioPlayer.play()
            }, {
                // A failed prepare returns to the start state, and nothing is retried until the
                // next tap.
                showPending()
            }))
    }

    private fun updateProgress(current: Double, total: Double) {
        currentTimeTextView.text = DateFormatter.formatDuration(current.toLong())
        totalTimeTextView.text = DateFormatter.formatDuration(total.toLong())
        // For example, 30 of 120 gives 25; with a length of zero the bar stays empty.
        progressBar.progress = if (total > 0) (current / total * 100).toInt() else 0
    }

    private fun showPending() {
        controlButton.tag = PlaybackState.PENDING
        controlButton.setImageResource(R.drawable.audio_start_simple)
        // Resets both time labels to zero and empties the bar.
        updateProgress(0.0, 0.0)
    }

    private fun showPlaying() {
        controlButton.tag = PlaybackState.PLAYING
        controlButton.setImageResource(R.drawable.audio_pause_simple)
    }

    private fun showPaused() {
        controlButton.tag = PlaybackState.PAUSED
        controlButton.setImageResource(R.drawable.audio_resume_simple)
    }

    override fun onDetachedFromWindow() {
        // Playback does not outlive the screen.
        disposables.clear()
        audioPlayer.stop()
        super.onDetachedFromWindow()
    }
}

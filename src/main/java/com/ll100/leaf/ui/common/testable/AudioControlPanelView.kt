/*
 * Plays a suite's audio through the presenter's shared AudioPlayer and mirrors it in a play
 * button, clock labels and a progress bar. bind must run first, since it sets the lateinit fields
 * that the click handler and prepareAudio read. A click in the pending or ended state calls
 * prepareAudio, which subscribes to published player-state and time-update streams and connects
 * them only once the source is ready. The button's tag holds the current PlaybackState and decides
 * what the next click does, so the show*Controls methods always set tag and icon together.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.ll100.bang_english.R
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.model.Suite
import com.ll100.leaf.ui.common.widget.SpeakableResultView
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.DateFormatter
import com.ll100.leaf.utils.PlaybackState
import com.ll100.leaf.utils.PlayerEvents
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

@Suppress("NAME_SHADOWING")
class AudioControlPanelView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    /**
     * Holds every subscription made by the latest prepareAudio; prepareAudio clears it first, so
     * streams from an earlier source stop updating the panel.
     */
    private val disposables = CompositeDisposable()
    lateinit var presenter: QuestionPresenter
    lateinit var audioPlayer: AudioPlayer
    lateinit var onError: (Throwable) -> Unit
    lateinit var suite: Suite
    /**
     * Whenever playback restarts from the pending or ended state, this cell is set back to pending
     * and its itemIndex to 0.
     */
    internal var lastCell: SpeakableResultView? = null
    val mediaSourceDetailDialog = SuiteDetailDialog(context)

    private var listener: AudioControlListener? = null

    /**
     * Each of these getters runs findViewById again on every access rather than caching the view.
     */
    val currentTimeTextView get() = findViewById<TextView>(R.id.study_textable_current_time)
    val totalTimeTextView get() = findViewById<TextView>(R.id.study_textable_total_time)
    val audioControlImageButton get() = findViewById<ImageButton>(R.id.homework_textable_control)
    val progressBar get() = findViewById<ProgressBar>(R.id.homework_textable_progress)
    val mediaSourceLayout get() = findViewById<LinearLayout>(R.id.media_source_layout)

    init {
        LayoutInflater.from(context).inflate(R.layout.homework_audio_control_panel, this)
        val activity = context as BaseActivity
    }

    /**
     * Zeroes the clock and bar before stopping the player, then notifies the listener if one is
     * set.
     */
    private fun stopPlayback() {
        resetProgress()
        audioPlayer.stop()
        listener?.onStopped()
    }

    /**
     * Returns the panel to its start state without touching the player; used when playback
     * overruns the declared duration and when source preparation fails.
     */
    fun resetPlayback() {
        resetProgress()
        showPendingControls()
    }

    interface AudioControlListener {
        fun onStopped()
        fun onProgress(progress: Double)
    }

    fun showPausedControls() {
        audioControlImageButton.tag = PlaybackState.PAUSED
        audioControlImageButton.setImageResource(R.drawable.audio_resume_simple)
    }

    fun showPendingControls() {
        audioControlImageButton.tag = PlaybackState.PENDING
        audioControlImageButton.setImageResource(R.drawable.audio_start_simple)
    }

    fun showPlayingControls() {
        audioControlImageButton.tag = PlaybackState.PLAYING
        audioControlImageButton.setImageResource(R.drawable.audio_pause_simple)
    }

    fun resetProgress() {
        updateProgress(0.0, 0.0)
    }

    /**
     * Takes the session and the player from the presenter; the media-source row is shown only when
     * the session has a detail for this suite with a non-empty formatted source.
     */
    fun bind(audioSuite: Suite, presenter: QuestionPresenter) {
        val mediaUrl = audioSuite.mediaUrl
        this.suite = audioSuite
        this.presenter = presenter
        val session = this.presenter.session
        this.audioPlayer = this.presenter.player

        mediaSourceDetailDialog.setCancelable(false)

        val speakingDetail = session?.findSuiteDetail(audioSuite)
        val mediaSource = speakingDetail?.formattedMediaSource

        if (speakingDetail != null && mediaSource != null && !mediaSource.isEmpty()) {
            mediaSourceLayout.visibility = View.VISIBLE
            mediaSourceLayout.setOnClickListener {
                mediaSourceDetailDialog.show()
                mediaSourceDetailDialog.showFormattedContent(speakingDetail.formattedMediaSource, -1)
            }
        } else {
            mediaSourceLayout.visibility = View.GONE
        }

        showPendingControls()

        // PLAYING pauses, PAUSED resumes, and ENDED or PENDING prepares the source afresh; any
        // other tag, such as null, does nothing.
        audioControlImageButton.setOnClickListener {
            val tag = audioControlImageButton.tag
            if (tag == PlaybackState.PLAYING) {
                showPausedControls()
                audioPlayer.pause()
            } else if (tag == PlaybackState.PAUSED) {
                showPlayingControls()
                audioPlayer.play()
            } else if (tag == PlaybackState.ENDED || tag == PlaybackState.PENDING) {
                lastCell?.showPending()
                lastCell?.itemIndex = 0
                showPlayingControls()
                // Routes prepareAudio onto the main thread, because it updates views.
                Observable.just(mediaUrl)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::prepareAudio)
            }
        }

        // A player still holding another suite's URL is stopped and marked PENDING; when the URL
        // matches, the player keeps its current state.
        if (mediaUrl != audioPlayer.audioUrl) {
            resetAudio()
            stopPlayback()
        }

    }

    private fun prepareAudio(s: String?) {
        audioPlayer.stop()
        disposables.clear()
        val mediaDuration = if (suite.mediaDuration != null) {
            suite.mediaDuration!!.toDouble()
        } else {
            null
        }

        // publish makes both streams connectable, so no events flow until connect is called once
        // the source is ready.
        val playbackStates = PlayerEvents.observeEventsOf(audioPlayer, PlaybackState.PLAYING, PlaybackState.PAUSED, PlaybackState.ENDED).publish()

        val timeUpdates = PlayerEvents.observeTimeUpdateUntilEnded(audioPlayer).publish()
        disposables.add(timeUpdates.subscribe(Consumer { time ->
            // Stop once playback runs past the suite's declared duration
            if (mediaDuration != null && time > mediaDuration) {
                // With a declared duration of 30, a time of 30.5 rewinds and resets the panel,
                // while exactly 30 still updates progress.
                audioPlayer.rewind()
                resetPlayback()
            } else {
                // Without a declared duration, the player's position is passed as the total.
                updateProgress(time, if (suite.mediaDuration != null) suite.mediaDuration!!.toDouble() else audioPlayer.position)
            }
        }, Consumer { }))

        disposables.add(playbackStates.subscribe({ state ->
            if (state == PlaybackState.PLAYING) {
                showPlayingControls()
            } else if (state == PlaybackState.PAUSED) {
                showPausedControls()
            } else if (state == PlaybackState.ENDED || state == PlaybackState.PENDING) {
                showPendingControls()
            }
        }, { }))

        // A null URL reaches prepareSource as a null Uri.
        val disposable = audioPlayer.prepareSource(if (s != null) Uri.parse(s) else null)
                .doFinally(Action { audioControlImageButton.isEnabled = true })
                .subscribe(Consumer {
                    audioControlImageButton.isEnabled = false
                    // Start listening to player events only once the source is ready
                    disposables.add(playbackStates.connect())
                    disposables.add(timeUpdates.connect())
                    audioPlayer.play()
                }, Consumer {
                    // A failed preparation puts the panel back into its pending state.
                    resetPlayback()
                })

        // Registering it here means the next prepareAudio's clear disposes it along with the event
        // subscriptions.
        disposable.addTo(disposables)
    }

    /**
     * Both arguments must be non-null, because !! throws on null. Example: position 15 and
     * duration 60 give progress 25. A duration below 1 truncates to 0, so the bar shows 0 instead
     * of dividing.
     */
    fun updateProgress(position: Double?, duration: Double?) {
        currentTimeTextView.text = DateFormatter.formatDuration(position!!.toLong())
        totalTimeTextView.text = DateFormatter.formatDuration(duration!!.toLong())
        if (duration.toInt() > 0) {
            progressBar.setProgress((100 * (position / duration)).toInt())
        } else {
            progressBar.setProgress(0)
        }

        listener?.onProgress(position)
    }

    /**
     * Sets the state field directly after stopping, so the player reads as PENDING to later
     * checks.
     */
    fun resetAudio() {
        audioPlayer.stop()
        audioPlayer.state = PlaybackState.PENDING
    }
}

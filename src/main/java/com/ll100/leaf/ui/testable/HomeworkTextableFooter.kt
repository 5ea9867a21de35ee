/*
 * Drives the footer controls of a reading homework. The caller switches between start mode and
 * play mode with showStartButton and showPlayControls, and begins counting with startTimer. It
 * wires the reference audio with prepareControls followed by bindAudio. resetControls and
 * detaching from the window stop the counter, and spentTime gives the caller the seconds counted
 * so far.
 */
package com.ll100.leaf.ui.testable

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.ll100.bang_english.R
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.DateFormatter
import com.ll100.leaf.utils.PlaybackState
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotterknife.bindView
import java.util.concurrent.TimeUnit

/**
 * Footer of a reading homework: a start button, then the spent-time counter, the play/pause
 * control of the reference audio and the submit button.
 */
class HomeworkTextableFooter(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /**
     * Looked up lazily in the layout that init inflates, so these views can be used once
     * construction has finished.
     */
    val startButton: Button by bindView(R.id.homework_textable_footer_start_button)
    val submitButton: Button by bindView(R.id.homework_textable_footer_submit_button)
    val playButton: ImageButton by bindView(R.id.homework_textable_footer_play_button)
    val spentTimeTextView: TextView by bindView(R.id.homework_textable_footer_spent_time)

    /**
     * Seconds counted since startTimer; null until the timer was started.
     */
    var spentTime: Long? = null
        private set

    /**
     * The running counter subscription. Each start, reset or detach disposes it, so at most one
     * counter updates the text.
     */
    private var timer: Disposable? = null
    private var audioPlayer: AudioPlayer? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.homework_textable_footer, this)
    }

    fun resetControls() {
        timer?.dispose()
        spentTime = null
        spentTimeTextView.text = ""
        startButton.visibility = View.GONE
        playButton.visibility = View.GONE
    }

    fun showStartButton() {
        startButton.visibility = View.VISIBLE
        playButton.visibility = View.GONE
        submitButton.visibility = View.GONE
    }

    fun showPlayControls() {
        startButton.visibility = View.GONE
        playButton.visibility = View.VISIBLE
        submitButton.visibility = View.VISIBLE
    }

    /**
     * Restarts from zero. interval first emits 0 after one second, so it + 1 is the number of
     * seconds elapsed; e.g. the third tick, 2, shows 3. Ticks arrive on a background scheduler, so
     * they move to the main thread before touching the view.
     */
    fun startTimer() {
        timer?.dispose()
        spentTime = 0
        spentTimeTextView.text = DateFormatter.formatDuration(0)
        timer = Observable.interval(1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                spentTime = it + 1
                spentTimeTextView.text = DateFormatter.formatDuration(it + 1)
            }
    }

    /**
     * The play control stays disabled until bindAudio gives it an audio source.
     */
    fun prepareControls() {
        playButton.isEnabled = false
        playButton.setImageResource(R.drawable.audio_start_simple)
    }

    fun bindAudio(mediaUrl: String?, audioPlayer: AudioPlayer, webView: JsBridgeView) {
        this.audioPlayer = audioPlayer
        // A null mediaUrl is passed on as a null Uri. If preparation fails, the error is shown
        // only when the context is a BaseActivity, and the button stays disabled.
        audioPlayer.prepareSource(mediaUrl?.let { Uri.parse(it) }).subscribe({
            playButton.isEnabled = true
        }, {
            (context as? BaseActivity)?.showError(it)
        })
        playButton.setOnClickListener {
            // Any state other than PLAYING, PAUSED and ENDED included, starts playback. The icon
            // always shows the action the next tap will take.
            if (audioPlayer.state == PlaybackState.PLAYING) {
                audioPlayer.pause()
                playButton.setImageResource(R.drawable.audio_resume_simple)
            } else {
                // The page's own media is stopped first, so only one source plays at a time.
                webView.sendEvent("page.inactive", HashMap<String, Any>())
                audioPlayer.play()
                playButton.setImageResource(R.drawable.audio_pause_simple)
            }
        }
    }

    override fun onDetachedFromWindow() {
        // Stops the ticks so they no longer update a view that has left the window.
        timer?.dispose()
        super.onDetachedFromWindow()
    }
}

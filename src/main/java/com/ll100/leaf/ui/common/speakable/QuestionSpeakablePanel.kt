/*
 * Adds a tag-driven control button to the speaking panel. Presenters set buttonTag to a
 * ControlType, which also picks the icon, and every tap is published on one PublishSubject with
 * the tag current at tap time. Subscribers filter that stream, so several presenters can each
 * react only to their own types. The other methods drive the prompt, the left button, the
 * countdown, the recording state and the volume bars.
 */
package com.ll100.leaf.ui.common.speakable

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.ll100.bang_english.R
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.math.BigDecimal

/**
 * The speaking panel of a test paper page. The control button's tag (a ControlType) says what a tap
 * means now; presenters listen for taps of the types they handle.
 */
class QuestionSpeakablePanel @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : BaseSpeakablePanel(context, attrs) {

    enum class ControlType {
        play, pause, record, waiting, retry
    }

    /**
     * A PublishSubject delivers only the taps made after a subscription; taps made before anyone
     * subscribes are lost.
     */
    private val controlTaps = PublishSubject.create<ControlType>()

    /**
     * Setting the tag also shows the matching icon on the control button.
     */
    var buttonTag: ControlType? = null
        set(value) {
            field = value
            evaluatorControlButton.tag = value
            val icon = when (value) {
                // play and retry share the start icon, but the tag still tells them apart for
                // subscribers.
                ControlType.play, ControlType.retry -> R.drawable.player_control_start_inverse
                ControlType.pause -> R.drawable.player_control_pause_inverse
                ControlType.record -> R.drawable.player_control_record_inverse
                ControlType.waiting -> R.drawable.player_control_waiting_inverse
                null -> null
            }
            // Setting null clears the tag but keeps whatever background the button already had.
            if (icon != null) {
                evaluatorControlButton.background = ContextCompat.getDrawable(context, icon)
            }
        }

    init {
        evaluatorControlButton.setOnClickListener {
            // With no tag set, a tap emits nothing.
            buttonTag?.let { controlTaps.onNext(it) }
        }
    }

    /**
     * Taps made while the button carries the given tag.
     */
    fun actionButtonTap(type: ControlType): Observable<ControlType> {
        // Each call returns a new filtered view of the same stream; nothing is buffered.
        return controlTaps.filter { it == type }
    }

    /**
     * Taps made while the button carries any of the given tags, each reported with its tag.
     */
    fun controlClicks(vararg types: ControlType): Observable<ControlType> {
        return controlTaps.filter { it in types }
    }

    fun showPrompt(text: String) {
        evaluatorPrompt.visibility = View.VISIBLE
        evaluatorPrompt.text = text
    }

    fun setPromptText(text: String) {
        // Changes only the text; unlike showPrompt, it leaves the prompt's visibility alone.
        evaluatorPrompt.text = text
    }

    fun showLeftButton(text: String) {
        setButtonText(evaluatorLeftButton, text)
    }

    fun hideLeftButton() {
        evaluatorLeftButton.visibility = View.GONE
    }

    /**
     * The bar runs down with the preparation time; the count shows the whole seconds left.
     */
    fun showReadyTime(remaining: Double, total: BigDecimal) {
        updateProgress(remaining, total.toDouble())
        evaluatorCount.visibility = View.VISIBLE
        // Rounds up, so 2.1 seconds left shows "3s" and only 0 shows "0s".
        evaluatorCount.text = "${Math.ceil(remaining).toInt()}s"
    }

    /**
     * Sets the stop icon directly without changing buttonTag, so taps keep reporting whatever tag
     * was set before.
     */
    fun showRecording() {
        evaluatorPrompt.text = "正在录音"
        evaluatorProgress.progress = 0
        evaluatorVisualizerView.reset()
        evaluatorRightButton.visibility = View.GONE
        evaluatorControlButton.background = ContextCompat.getDrawable(context, R.drawable.player_control_stop_inverse)
        evaluatorControlButton.isEnabled = true
    }

    /**
     * Progress in percent of total; a total of zero shows an empty bar.
     */
    fun updateProgress(current: Double, total: Number) {
        val totalValue = total.toDouble()
        // For example, 1.5 of a total of 6 gives 25, and 1.99 of 6 gives 33, because the value is
        // truncated.
        evaluatorProgress.progress = if (totalValue > 0) (current / totalValue * 100).toInt() else 0
    }

    fun setVisualizerLevel(level: Double) {
        // Each call appends one bar and drops the oldest once the visualizer is full.
        evaluatorVisualizerView.addVolume(level)
    }
}

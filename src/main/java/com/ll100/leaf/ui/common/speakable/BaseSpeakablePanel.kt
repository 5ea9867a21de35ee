/*
 * Inflates the shared speaking control layout into itself and exposes its views, with helpers that
 * subclasses use to fill it. setup puts every view back to a blank state, so a subclass that
 * overrides it and calls super gets that blank state before its own changes. Scores and sentence
 * counts come from the SpeakableViewModel, and the click helpers replace any earlier listener on
 * the same view.
 */
package com.ll100.leaf.ui.common.speakable

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.ll100.bang_english.R
import com.ll100.leaf.utils.ScoreFormatter
import kotterknife.bindView
import java.math.BigDecimal

/**
 * The control panel under a speaking page: a prompt, a progress bar with a volume visualizer, the
 * sentence count, and a round control button between two text buttons. Each step of a speaking
 * task is a subclass that fills the panel in setup.
 */
open class BaseSpeakablePanel @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RelativeLayout(context, attrs) {

    val evaluatorPrompt: TextView by bindView(R.id.evaluator_prompt)
    val evaluatorProgress: ProgressBar by bindView(R.id.evaluator_progress)
    val evaluatorVisualizerView: VolumeVisualizerView by bindView(R.id.evaluator_visualizer)
    val evaluatorCount: TextView by bindView(R.id.evaluator_count)
    val evaluatorLeftButton: Button by bindView(R.id.evaluator_left_button)
    val evaluatorRightButton: Button by bindView(R.id.evaluator_right_button)
    val evaluatorControlButton: ImageButton by bindView(R.id.evaluator_control_button)

    init {
        // Inflation runs in init, before any bound view is first read, and attaches the views to
        // this layout.
        LayoutInflater.from(context).inflate(R.layout.view_speakable_panel, this)
    }

    /**
     * Starts from a blank panel: the side buttons stay hidden until a step gives them a text.
     */
    open fun setup(viewModel: SpeakableViewModel) {
        evaluatorPrompt.text = ""
        evaluatorProgress.progress = 0
        evaluatorVisualizerView.reset()
        evaluatorCount.text = ""
        evaluatorLeftButton.visibility = View.GONE
        evaluatorRightButton.visibility = View.GONE
        evaluatorControlButton.isEnabled = true
    }

    /**
     * Shows which sentence of how many is being worked on, e.g. "3/12".
     */
    fun prepareViews(viewModel: SpeakableViewModel) {
        evaluatorCount.visibility = View.VISIBLE
        // Adds 1 because currentIndex counts from zero.
        evaluatorCount.text = "${viewModel.currentIndex + 1}/${viewModel.sentenceCount}"
    }

    fun setButtonText(button: Button, text: String) {
        button.text = text
        // Giving a button text is also what makes it visible again after setup hid it.
        button.visibility = View.VISIBLE
    }

    fun setButtonAction(button: View, action: () -> Unit) {
        // Sets the view's only click listener, replacing any earlier one.
        button.setOnClickListener { action() }
    }

    fun bindClick(view: View, action: () -> Unit) {
        // Same as bindClicks with a single view.
        bindClicks(view, action = action)
    }

    fun bindClicks(vararg views: View, action: () -> Unit) {
        for (view in views) {
            view.setOnClickListener { action() }
        }
    }

    /**
     * The score in the courseware's display standard: a percentage, or a rank letter such as "B+".
     */
    fun formatScore(score: Double, viewModel: SpeakableViewModel): String {
        // Turns the view model's score type into the standard first, so grading and formatting use
        // the same standard; the formatted value is returned as a String.
        val standard = viewModel.scoreType.toV3()
        return ScoreFormatter.formatScore(standard, ScoreFormatter.gradeOf(BigDecimal.valueOf(score), standard)).toString()
    }
}

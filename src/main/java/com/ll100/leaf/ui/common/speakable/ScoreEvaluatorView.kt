/*
 * Panel shown after a sentence has been scored. It reads the current item's score from the view
 * model, rounds it to one decimal, and picks a prompt and progress drawable from threshold bands.
 * It also wires buttons to go to the next sentence, finish the session or replay. Subclasses can
 * change the feedback by overriding updateFeedback.
 */
package com.ll100.leaf.ui.common.speakable

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.ll100.bang_english.R
import java.util.Locale

open class ScoreEvaluatorView(context: Context) : BaseSpeakablePanel(context) {

    internal var badDrawable: Drawable? = null
    internal var sosoDrawable: Drawable? = null

    /**
     * Band limits, each exclusive at the top: below badLine, below sosoLine, below 90, then 90 and
     * above. Example: 65.0 falls in the second band.
     */
    internal var badLine: Double? = 60.0
    internal var sosoLine: Double? = 70.0

    init {
        badDrawable = ContextCompat.getDrawable(getContext(), R.drawable.repeat_text_monitor_progress_bad)
        sosoDrawable = ContextCompat.getDrawable(getContext(), R.drawable.repeat_text_monitor_progress_poor)
    }

    protected open fun updateFeedback(score: Double, viewModel: SpeakableViewModel) {
        if (score < badLine!!) {
            evaluatorPrompt.text = "此句跟读不合格, 请重新跟读! (${formatScore(score, viewModel)})"
            evaluatorProgress.progressDrawable = badDrawable
        } else if (score < sosoLine!!) {
            evaluatorPrompt.text = "读的马马虎虎, 建议重新跟读! (${formatScore(score, viewModel)})"
            evaluatorProgress.progressDrawable = sosoDrawable
        } else if (score < 90) {
            evaluatorPrompt.text = "读得不错, 再接再厉! (${formatScore(score, viewModel)})"
        } else {
            evaluatorPrompt.text = "读得太棒了! (${formatScore(score, viewModel)})"
        }
    }

    override fun setup(viewModel: SpeakableViewModel) {
        super.setup(viewModel)

        prepareViews(viewModel)
        evaluatorProgress.progress = 100
        evaluatorControlButton.background = ContextCompat.getDrawable(context, R.drawable.repeat_text_monitor_next_selector)

        val currentIndex = viewModel.currentIndex
        evaluatorCount.text = "${currentIndex + 1}/${viewModel.sentenceCount}"

        // setup requires a non-null score; it throws otherwise.
        val score = viewModel.score!!
        val currentScore = score.getItemScore(currentIndex)
        // Formats with Locale.US so the decimal point is a period before parsing back. Example:
        // 72.46 becomes 72.5, and 80.0 formats to "80.0", is trimmed to "80" and parses as 80.0.
        val roundScore = String.format(Locale.US, "%.1f", currentScore).removeSuffix(".0").toDouble()
        updateFeedback(roundScore, viewModel)

        if (viewModel.hasNextSentence()!!) {
            setButtonText(evaluatorRightButton, "开始下一句")
        } else {
            setButtonText(evaluatorRightButton, "预览成绩")
        }

        bindClicks(evaluatorRightButton, evaluatorControlButton) {
            // hasNextSentence is checked again at click time rather than reusing the value read
            // during setup.
            if (viewModel.hasNextSentence()!!) {
                viewModel.playSentence(currentIndex + 1, nextRecording = false)
            } else {
                viewModel.finishSession()
            }
        }

        setButtonText(evaluatorLeftButton, "重读本句")
        bindClick(evaluatorLeftButton) {
            // When canReplay is false, the click does nothing.
            if (viewModel.canReplay()) {
                viewModel.replay()
            }
        }
    }
}

/*
 * Grades a score for the feedback panel. Points below badLine show the failing message and
 * drawable, points below sosoLine show the middling ones, and higher points fall through to the
 * parent's handling. The left button resets the view model only when it allows a replay.
 */
package com.ll100.leaf.ui.common.speakable

import android.content.Context

class ScoreFeedbackView(context: Context) : ScoreEvaluatorView(context) {

    override fun setup(viewModel: SpeakableViewModel) {
        super.setup(viewModel)
        setButtonAction(evaluatorLeftButton, {
            if (viewModel.canReplay()) {
                viewModel.reset()
            }
        })
    }

    override fun updateFeedback(points: Double, viewModel: SpeakableViewModel) {
        if (points < badLine!!) {
            evaluatorPrompt.text = "朗读不合格! (" + formatScore(points, viewModel) + ")"
            evaluatorProgress.progressDrawable = badDrawable
        } else if (points < sosoLine!!) {
            evaluatorPrompt.text = "读的马马虎虎! (" + formatScore(points, viewModel) + ")"
            evaluatorProgress.progressDrawable = sosoDrawable
        } else {
            super.updateFeedback(points, viewModel)
        }
    }
}

/*
 * Panel shown while a sentence is being recorded. It creates an evaluation session for the current
 * index, drives the progress bar and volume visualizer from the session's streams, and switches to
 * a disabled waiting state once progress completes.
 */
package com.ll100.leaf.ui.common.speakable

import android.content.Context
import android.view.View
import androidx.core.content.ContextCompat
import com.ll100.bang_english.R
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

class RecordingEvaluatorView(context: Context) : BaseSpeakablePanel(context) {

    override fun setup(viewModel: SpeakableViewModel) {
        super.setup(viewModel)

        prepareViews(viewModel)

        evaluatorPrompt.text = "正在录音"

        // Each setup call creates a new session.
        var session = viewModel.createSession(viewModel.currentIndex)
        // Progress errors are swallowed, and only normal completion triggers showProcessing.
        session.progress().subscribe(Consumer<Int> { value -> evaluatorProgress.progress = value }, IgnoreRecordError, Action { showProcessing() })
        session.volumes().subscribe(Consumer<Double> { value -> evaluatorVisualizerView.addVolume(value) })

        // hasNextSentence is nullable, and comparing with true treats null as having no next
        // sentence.
        if (viewModel.hasNextSentence() == true) {
            setButtonText(evaluatorRightButton, "已读完, 下一句")
        } else {
            setButtonText(evaluatorRightButton, "已读完")
        }

        evaluatorControlButton.background = ContextCompat.getDrawable(context, R.drawable.player_control_stop_inverse)
        // Both buttons only stop the session. The visible change to the waiting state waits for
        // the progress stream to complete.
        bindClicks(evaluatorControlButton, evaluatorRightButton) {
            session.stopRecording()
        }
    }

    private fun showProcessing() {
        evaluatorPrompt.text = "正在处理音频数据..."
        evaluatorVisualizerView.reset()
        evaluatorRightButton.setVisibility(View.GONE)
        evaluatorControlButton.background = ContextCompat.getDrawable(context, R.drawable.player_control_waiting_inverse)
        evaluatorControlButton.setEnabled(false)
    }
    /**
     * No-op error handler passed to subscribe.
     */
    private object IgnoreRecordError : Consumer<Throwable> {
        override fun accept(t: Throwable) {
        }

    }
}

/*
 * Records a spoken answer to one question while a countdown runs, then hands the audio to the
 * exam. applyTheme starts a timer, wires the record button and starts a LingoRecorder that writes
 * a temporary WAV file. The timer ending or a button tap stops the recorder. The stop listener
 * then either reports the failure and shows the question again, or converts the WAV to PCM, stores
 * it and advances. onPause and onDestroy stop and drop the recorder.
 */
package com.ll100.leaf.ui.common.testable

import com.liulishuo.engzo.lingorecorder.LingoRecorder
import com.liulishuo.engzo.lingorecorder.volume.OnVolumeListener
import com.ll100.leaf.model.Question
import com.ll100.leaf.ui.common.speakable.QuestionSpeakablePanel
import com.ll100.leaf.utils.FileUtils
import com.ll100.leaf.utils.CountdownTimer
import com.ll100.leaf.vendor.speech.SpeechRecorder
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import java.io.File

class QuestionRecorder constructor(val question: Question, private val recordingDir: File) : SpeakablePresenter() {
    var recorder: LingoRecorder? = null
        private set

    override fun applyTheme(controller: ExamController) {
        super.applyTheme(controller)
        panel.showRecording()

        // answerTimeout must be set for a recorded question, or this line throws.
        val limit = question.answerTimeout!!
        val disposable1 = CountdownTimer
                .observeCountdownSeconds(limit)
                .subscribe(Consumer<Double> {
                    // Progress is the limit minus each emitted countdown value, measured against
                    // the full limit.
                    panel.updateProgress((limit - it).toDouble(), limit)
                }, Consumer<Throwable> { }, Action { recorder!!.stop() })
        disposable1.addTo(disposeBag)

        val disposable2 = panel.actionButtonTap(QuestionSpeakablePanel.ControlType.record)
                .subscribe(Consumer<QuestionSpeakablePanel.ControlType> { recorder!!.stop() })
        disposable2.addTo(disposeBag)

        val audioFile = FileUtils.createTempFile(".wav", recordingDir).absolutePath
        recorder = LingoRecorder()
        recorder!!.setOnRecordStopListener(RecordingCallback(controller))
        recorder!!.setOnVolumeListener(OnVolumeListener { value ->
            if (value > 0) {
                // Only positive volumes move the visualizer, at their distance from 30, so both 50
                // and 10 give a level of 20.
                panel.setVisualizerLevel(Math.abs(value - 30.0))
            }
        })
        recorder!!.start(audioFile)
    }

    override fun onPause(controller: ExamController) {
        super.onPause(controller)
        // This throws if the recorder was never started or was already cleared.
        recorder!!.stop()
        recorder = null
    }

    override fun onDestroy(controller: ExamController) {
        super.onDestroy(controller)
        recorder?.stop()
        recorder = null
    }

    private inner class RecordingCallback(private val controller: ExamController) : LingoRecorder.OnRecordStopListener {
        override fun onRecordStop(error: Throwable?, result: LingoRecorder.OnRecordStopListener.Result) {
            val recordFilePath = result.getOutputFilePath()
            if (error != null) {
                FileUtils.deleteFileAt(recordFilePath)
                controller.containerActivity.handleError(error)
                        .subscribe {
                            controller.showQuestion(question)
                        }
                return
            }

            // When the activity is finishing, the recording is left on disk and nothing is stored.
            if (controller.containerActivity.isFinishing) {
                return
            }

            // An empty file counts as a failed recording, which usually means microphone
            // permission is missing.
            if (FileUtils.getFileLength(recordFilePath) <= 0) {
                FileUtils.deleteFileAt(recordFilePath)
                controller.containerActivity.showMessageDialog("音频录制失败, 请开启录音权限重新跟读!")
                        .subscribe {
                            controller.showQuestion(question)
                        }
                return
            }

            val pcmFile = SpeechRecorder.WavConverter.convertWavToPcm(recordFilePath)
            // Entries are keyed by question id, so a later recording replaces the earlier one.
            controller.mediaFiles.put(question.id, pcmFile)

            controller.playNext()
            panel.evaluatorVisualizerView.reset()
        }
    }
}

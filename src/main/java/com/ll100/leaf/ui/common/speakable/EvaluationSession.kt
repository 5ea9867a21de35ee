package com.ll100.leaf.ui.common.speakable

interface EvaluationSession {

    fun stopRecording()
    /**
     * Emits microphone volume readings for the visualizer.
     */
    fun volumes(): d.a.v.b_2<Double>
    /**
     * Emits percent of the time limit elapsed, ending with 100 and completion.
     */
    fun progress(): d.a.v.b_2<Int>

}

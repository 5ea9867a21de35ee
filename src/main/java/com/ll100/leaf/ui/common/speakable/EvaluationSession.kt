/*
 * Contract for a recording session that streams volume and progress.
 */
package com.ll100.leaf.ui.common.speakable

import io.reactivex.subjects.PublishSubject

interface EvaluationSession {

    fun stopRecording()
    fun volumes(): PublishSubject<Double>
    fun progress(): PublishSubject<Int>

}

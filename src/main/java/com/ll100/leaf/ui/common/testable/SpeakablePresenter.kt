/*
 * Base presenter holding the panel and a disposable bag. Subclasses add subscriptions to the bag,
 * which onPause and onDestroy clear. applyTheme swaps the progress drawable for the teacher theme.
 * `panel` must be assigned before applyTheme runs.
 */
package com.ll100.leaf.ui.common.testable

import android.util.TypedValue
import androidx.core.content.ContextCompat
import com.ll100.leaf.ui.common.speakable.QuestionSpeakablePanel
import com.ll100.bang_english.R
import io.reactivex.disposables.CompositeDisposable

open class SpeakablePresenter {
  val disposeBag = CompositeDisposable()
  lateinit var panel: QuestionSpeakablePanel

  open fun onDestroy(controller: ExamController) {
    // clear disposes the current subscriptions but keeps the bag usable, so later calls can add to
    // it again.
    disposeBag.clear()
  }

  open fun onPause(controller: ExamController) {
    disposeBag.clear()
  }

  open fun onResume(controller: ExamController) {
  }

  open fun applyTheme(controller: ExamController) {
    val value = TypedValue()
    controller.activity!!.theme.resolveAttribute(R.attr.colorPrimary, value, true)
    // Compares the resource id that colorPrimary resolves to with teacher_theme; only a match
    // changes the progress drawable.
    if (value.resourceId == com.ll100.bang_english.R.color.teacher_theme) {
      panel.evaluatorProgress.progressDrawable = ContextCompat.getDrawable(controller.activity!!, com.ll100.bang_english.R.drawable.teacher_repeat_text_monitor_progress)
    }
  }
}

/*
 * Shows a dialog that summarizes a finished speaking task: the courseware name, a colored count of
 * mispronounced and borderline words, and either a formatted grade or a plain completion label.
 * Callers construct it and call bindResult. That method shows the dialog before touching any view,
 * so onCreate has inflated the layout first. Word scores from every record's details are pooled,
 * counted by threshold and rendered by setErrorCounts.
 */
package com.ll100.leaf.ui.student_homework

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ll100.bang_english.R
import com.ll100.leaf.model.AudioRecord
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.WordScore
import com.ll100.leaf.utils.ScoreFormatter
import com.ll100.leaf.account.CoursewareStandard
import com.ll100.leaf.account.HomeworkRecording
import kotterknife.bindView

class SpeakableFinishedDialog(context: Context) : AlertDialog(context) {

  val nameText: TextView by bindView(R.id.speakable_finished_name)

  val scoreText: TextView by bindView(R.id.speakable_finished_score)

  val cancelButton: Button by bindView(R.id.speakable_finished_cancel_button)

  val nextButton: Button by bindView(R.id.speakable_finished_next_button)

  val resultText: TextView by bindView(R.id.speakable_finished_result)

  val promptText: TextView by bindView(R.id.speakable_finished_prompt)

  /**
   * show() must come first because the bound views exist only after onCreate has set the content
   * view. A null nextCallback hides the next button and its prompt, which leaves only cancel.
   */
  fun bindResult(speakableRecord: HomeworkRecording, courseware: Courseware2, nextCallback: (() -> Unit)?, entries: List<AudioRecord>, subscribed: Boolean, coursewareStandard: CoursewareStandard) {
    show()

    nameText.text = courseware.name

    if (nextCallback == null) {
      nextButton.visibility = View.GONE
      promptText.visibility = View.GONE
    } else {
      nextButton.setOnClickListener { nextCallback.invoke() }
    }
    cancelButton.setOnClickListener { dismiss() }

    // Records with null details add no words.
    val wordScoreList = ArrayList<WordScore>()
    for (entry in entries) {
      entry.details?.forEach {
        wordScoreList.add(it)
      }
    }

    // A score below 60 is an error and one strictly between 60 and 70 is a warning. For example,
    // scores 55, 65 and 80 give one error and one warning.
    val errorCount = wordScoreList.count { it.score.toDouble() < 60 }
    val warningCount = wordScoreList.count { 60 < it.score.toDouble() && it.score.toDouble() < 70 }
    setErrorCounts(errorCount, warningCount)

    // Subscribed users see the standard's label followed by the grade at twice the text size.
    // Everyone else sees only a completion label.
    if (subscribed) {
      val pair = ScoreFormatter.gradeOf(speakableRecord.accuracy, coursewareStandard)
      var average = ScoreFormatter.formatScore(coursewareStandard, pair)
      average.setSpan(RelativeSizeSpan(2.0f), 0, average.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
      scoreText.text = SpannableStringBuilder("${coursewareStandard.label()} ").append(average)
    } else {
      scoreText.text = "已完成"
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.speakable_finished)
    // Back presses and outside taps will not close it, so only the cancel button dismisses it.
    setCancelable(false)
  }

  /**
   * Each nonzero count is appended with its phrase after the leading prefix. For example, (2, 0)
   * yields the prefix, a red-colored 2 and the error phrase only. When both counts are zero, the
   * result line is hidden.
   */
  private fun setErrorCounts(errorCount: Int, warningCount: Int) {
    val text = SpannableStringBuilder("共 ")

    val errorCountSpanText = SpannableString(errorCount.toString())
    errorCountSpanText.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.question_stat_wrong)), 0, errorCountSpanText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    val errorWordText = SpannableString(" 个单词读音有误  ")

    val warningCountSpanText = SpannableString(warningCount.toString())
    warningCountSpanText.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.warning)), 0, warningCountSpanText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    val warningWordText = SpannableString(" 个单词读音需要纠音")

    if (errorCount > 0) {
      text.append(errorCountSpanText)
      text.append(errorWordText)
    }
    if (warningCount > 0) {
      text.append(warningCountSpanText)
      text.append(warningWordText)
    }
    if (errorCount == 0 && warningCount == 0) {
      resultText.visibility = View.GONE
    } else {
      resultText.text = text
    }
  }
}

/*
 * A relative layout that inflates the record-detail layout into itself and exposes its child views
 * through getters that look each view up by id. While measuring, it limits its own height to a
 * share of the screen height. showCorrectAnswer replaces the correct-answer container's content
 * with a newly bound answer view, and bindItems stores the clip list and error callback the caller
 * supplies.
 */
package com.ll100.leaf.ui.student_errorbag

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import com.ll100.bang_english.R
import com.ll100.leaf.ui.common.testable.QuestionAnswerView
import com.ll100.leaf.ui.common.testable.QuestionProps
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.ScreenUtils

class RecordDetailView(context: Context?, attrs: AttributeSet?) : RelativeLayout(context, attrs) {
  /**
   * Each getter calls findViewById on every access, so these views are only found after init has
   * inflated the layout into this view.
   */
  val detailLayout: RelativeLayout
    get() = findViewById(R.id.record_detail_open_layout)

  val contentLayout: ScrollView
    get() = findViewById(R.id.record_detail_content_view)

  val detailOpenText: TextView
    get() = findViewById(R.id.record_detail_open_text)

  val correctAnswerLayout: LinearLayout
    get() = findViewById(R.id.record_detail_correct_answer_layout)

  val removeButtton: ImageView
    get() = findViewById(R.id.record_detail_remove_button)

  val removeTextView: TextView
    get() = findViewById(R.id.record_detail_remove_text)

  lateinit var items: List<AudioClip>
  var audioPlayer: AudioPlayer = AudioPlayer()
  lateinit var onError: (Throwable) -> Unit

  private var maxHeight: Float = -1f
  /**
   * Share of the screen height this view may take; on a 2000 px tall screen, maxHeight becomes
   * 1200.
   */
  private var heightRatio: Float = 0.6f

  init {
    LayoutInflater.from(context).inflate(R.layout.view_record_detail, this)

    // 设置最大高度
    maxHeight = ScreenUtils.getScreenHeight(context!!) * heightRatio
  }

  /**
   * The container is cleared before adding, so repeated calls show only the latest answer instead
   * of stacking views.
   */
  internal fun showCorrectAnswer(props: QuestionProps) {
    correctAnswerLayout.visibility = View.VISIBLE
    correctAnswerLayout.removeAllViews()
    val questionAnswerView = QuestionAnswerView(context).bindHidingDividers(props)
    correctAnswerLayout.addView(questionAnswerView)
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    val mode = MeasureSpec.getMode(heightMeasureSpec)
    var height = MeasureSpec.getSize(heightMeasureSpec)
    // Only the size is clamped and the parent's mode is reused; an AT_MOST 1800 spec with
    // maxHeight 1200 becomes AT_MOST 1200, while sizes at or below the cap pass through unchanged.
    if (height > maxHeight) {
      height = maxHeight.toInt()
    }
    val heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, mode)
    super.onMeasure(widthMeasureSpec, heightMeasureSpec)
  }

  fun bindItems(items: List<AudioClip>, onError: (Throwable) -> Unit) {
    this.items = items
    this.onError = onError
  }
}

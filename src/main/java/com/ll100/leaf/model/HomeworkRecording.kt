/*
 * Holds a homework recording's accuracy, audio URLs, timing and per-segment AudioRecord entries,
 * and turns its score into event properties. The score getter rounds the stored string first, and
 * eventProps then reads that rounded value.
 */
package com.ll100.leaf.model

import java.math.BigDecimal
import java.util.Date
import com.ll100.leaf.utils.ScoreFormatter

class HomeworkRecording : BaseModel(), EventTrackable {
  lateinit var accuracy: BigDecimal
  var audioUrl: String? = null
  var coursewareId: Long = 0
  lateinit var createdAt: Date
  var homeworkPaper: HomeworkSubmission? = null
  var rawAudioUrl: String? = null
  var score: String? = null
    get() {
      return BigDecimal.valueOf(java.lang.Double.parseDouble(field ?: "0")).setScale(1, BigDecimal.ROUND_HALF_UP).toString()
    }
  var spentTime: Long = 0
  var entries: List<AudioRecord> = ArrayList()

  /**
   * Falls back to rawAudioUrl; when both are null the result is the text "null".
   */
  fun audioUrl(): String = audioUrl ?: rawAudioUrl.toString()

  override fun eventProps(): Map<String, Any> {
    // Uses the rounded getter value, so one decimal widens to two, e.g. "87.3" becomes 87.30, and
    // it is paired with a fixed total of 100.00.
    val score = BigDecimal(score).setScale(2, BigDecimal.ROUND_HALF_UP)
    val total = BigDecimal(100).setScale(2, BigDecimal.ROUND_HALF_UP)
    return ScoreFormatter.buildScoreMap(score, total)
  }
}

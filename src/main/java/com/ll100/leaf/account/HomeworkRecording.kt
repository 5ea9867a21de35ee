/*
 * Records one audio submission for a homework paper, with its accuracy, time spent and review
 * entries. score is stored as text, and its getter normalizes it on each read. v2Enrties turns
 * each ReviewRecord entry into a new AudioRecord, copying it field by field.
 */
package com.ll100.leaf.account

import com.ll100.leaf.model.AudioRecord
import com.ll100.leaf.model.BaseModel
import com.ll100.leaf.model.WordScore
import java.math.BigDecimal
import java.util.ArrayList
import java.util.Date
import java.util.HashMap

class HomeworkRecording: BaseModel(), HasEventProps {

  var homeworkPaperId = 0L
  var coursewareId = 0L
  var audioUrl: String? = null // 处理后数据
  var rawAudioUrl: String? = null // 原始数据
  lateinit var accuracy: BigDecimal
  lateinit var createdAt: Date
  var spentTime: Long = 0
  var entries: List<ReviewRecord> = ArrayList()
  var homeworkPaper: HomeworkPaper? = null

  // Stored as text; read back rounded to one decimal place, a missing value counts as 0
  var score: String? = null
    get() {
      val value = field ?: "0"
      val score = java.lang.Double.parseDouble(value)
      // A stored "3.45" parses to 3.45 and reads back as "3.5", and a null reads as "0.0". Text
      // that is not a number makes parseDouble throw NumberFormatException.
      return BigDecimal.valueOf(score).setScale(1, BigDecimal.ROUND_HALF_UP).toString()
    }

  override var eventProps: Map<String, Any> = HashMap()

  fun v2Enrties(): List<AudioRecord> {
    return this.entries.map { oldItem: ReviewRecord ->
      val newItem = AudioRecord()
      newItem.recordDuration = oldItem.recordDuration
      newItem.recordTime = oldItem.recordTime
      newItem.originDuration = oldItem.originDuration
      newItem.originPosition = oldItem.originPosition
      newItem.originTime = oldItem.originTime
      newItem.score = oldItem.score
      // Null details give an empty list. Otherwise each detail becomes a new WordScore that
      // carries its word and score.
      newItem.details = oldItem.details?.map { val eWordScores = WordScore(); eWordScores.word = it.word; eWordScores.score = it.score; eWordScores }?.toList() ?: listOf()
      newItem
    }
  }

}

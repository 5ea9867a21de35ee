/*
 * Holds a question's content, media, inputs, options and classification, plus helpers derived from
 * its type and its inputs. answerIsAudio and getTypeText both read the lateinit type, so they
 * throw if it was never set. inputScore splits a whole-question score across inputs by weight
 * using exact fractions, so no rounding is introduced along the way.
 */
package com.ll100.leaf.model

import java.math.BigDecimal
import org.apache.commons.math3.fraction.BigFraction
import com.ll100.leaf.utils.div
import com.ll100.leaf.utils.plus
import com.ll100.leaf.utils.times

class Question : BaseModel() {
  var answerTimeout: Int? = null
  var beginMediaDuration: BigDecimal? = null
  var beginMediaUrl: String? = null
  lateinit var category: QuestionCategory
  var collectable: Boolean = false
  var contentAccessibility: String? = null
  var contentHtml: String? = null
  var finishMediaDuration: BigDecimal? = null
  var finishMediaUrl: String? = null
  var formattedSolution: List<FormattedPart>? = null
  var hideNo: Boolean = false
  var inputs: List<QuestionBlank> = ArrayList()
  var manualCheck: Boolean = false
  var maxAttachmentsCount: Int = 0
  var options: List<RichContent> = ArrayList()
  var mediaDuration: Float? = null
  var scoreRule: ScoreMode? = null
  lateinit var subject: Subject
  var suiteId: Long? = null
  var suitePosition: String? = null
  lateinit var type: QuestionType
  var waitingTime: BigDecimal? = null
  var formattedContent: List<FormattedPart> = ArrayList()

  fun answerIsAudio(): Boolean {
    return listOf(QuestionType.dialog, QuestionType.speech, QuestionType.repeat).contains(type)
  }

  /**
   * Maps types to Chinese labels; repeat, and any other type not listed here, falls back to the
   * unknown label.
   */
  fun getTypeText(): String {
    return when (type) {
      QuestionType.input -> "填空题"
      QuestionType.select -> "选择题"
      QuestionType.boolean -> "是非题"
      QuestionType.char -> "填字题"
      QuestionType.textarea -> "文本题"
      QuestionType.dialog -> "对话题"
      QuestionType.speech -> "朗读题"
      else -> "未知"
    }
  }

  // Scales the score by the weight of one input relative to the summed weight of all inputs.
  fun inputScore(inputId: Long, score: BigFraction): BigFraction {
    var sumWeight = BigFraction.ZERO
    inputs.forEach { sumWeight = sumWeight + it.weight }
    // Throws NullPointerException when no input has the given id.
    val input = inputs.find { it.id == inputId }!!
    val inputScore = score * input.weight
    // Example: with weights 1, 1 and 2 and a score of 8, the weight-2 input gets 8*2/4 = 4.
    return inputScore / sumWeight
  }
}

/*
 * Holds one cached answer to a question input and turns it into a UserInput. toV2AnswerInput
 * copies each field across, maps state into status and rebuilds the attachments from their file
 * URLs.
 */
package com.ll100.leaf.account

import com.ll100.leaf.model.Attachment
import com.ll100.leaf.model.BaseModel
import com.ll100.leaf.model.InputStatus
import com.ll100.leaf.model.UserInput
import org.apache.commons.math3.fraction.BigFraction
import java.math.BigDecimal
import java.util.ArrayList

class AnswerInputCache: BaseModel() {

  var questionId = 0L
  var questionInputId = 0L
  var score: BigFraction? = null
  var comment: String? = null
  var answerText: String? = null
  var collected = false
  var answerMatchRate: BigDecimal? = null
  var attachments: List<AttachmentFile> = ArrayList()
  /**
   * A new cache starts as pending, and conversion copies this value into UserInput.status.
   */
  var state: InputStatus = InputStatus.pending

  fun toV2AnswerInput(): UserInput {
    val answerInput = UserInput()
    answerInput.id = id
    answerInput.questionInputId = questionInputId
    answerInput.questionId = questionId
    answerInput.answerText = answerText
    answerInput.comment = comment
    answerInput.score = score
    answerInput.collected = collected
    answerInput.answerMatchRate = answerMatchRate
    // Each AttachmentFile becomes a new Attachment that carries only its fileUrl, and the result
    // is a new mutable list.
    answerInput.attachments = attachments.map { val attachment = Attachment(); attachment.fileUrl = it.fileUrl; attachment }.toMutableList()
    answerInput.status = state
    return answerInput
  }
}

/*
 * Summarizes one student's result on a test paper within a homework paper: question counts by
 * state, scores, accuracy and the cached answer inputs. The answer inputs feed the collected and
 * wrong question id lists, and processingQuestionsCount alone drives the processing flags.
 */
package com.ll100.leaf.account

import com.ll100.leaf.model.BaseModel
import com.ll100.leaf.model.InputStatus
import java.math.BigDecimal
import java.util.ArrayList
import java.util.Date
import java.util.HashMap

class PaperSummary: BaseModel(), HasEventProps {

  var studentId = 0L
  var homeworkPaperId = 0L
  var testPaperId = 0L
  var spentTime = 0L

  var totalQuestionsCount = 0
  var pendingQuestionsCount = 0
  var correctQuestionsCount = 0
  var wrongQuestionsCount = 0
  var collectedQuestionsCount = 0
  var processingQuestionsCount = 0

  lateinit var accuracy: BigDecimal
  lateinit var score: BigDecimal
  lateinit var totalScore: BigDecimal
  lateinit var createdAt: Date

  var answerInputs: List<AnswerInputCache> = ArrayList()

  fun collectedQuestionIds(): List<Long> {
    // distinct keeps the first-seen order, so several inputs for one question give a single id.
    return answerInputs.filter { it.collected }.map { it.questionId }.distinct()
  }

  fun wrongQuestionIds(): List<Long> {
    return answerInputs.filter { it.state == InputStatus.wrong }.map { it.questionId }.distinct()
  }

  val revisionItems: List<QuestionRevision> = ArrayList()

  /**
   * Any positive count means processing, and a count of zero makes isProcessed true.
   */
  val isProcessing: Boolean
    get() {
      return processingQuestionsCount > 0
    }

  val isProcessed: Boolean
    get() {
      return !isProcessing
    }

  override var eventProps: Map<String, Any> = HashMap()
}

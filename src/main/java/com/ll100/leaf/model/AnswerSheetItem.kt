/*
 * Ties one question to an answer sheet by id and records its revision state.
 */
package com.ll100.leaf.model

class AnswerSheetItem : BaseModel() {
  var answerSheetId: Long = 0
  var questionId: Long = 0
  lateinit var state: RevisionState
}

/*
 * Groups a question, its optional suite, its interpretation and the user's answer inputs.
 */
package com.ll100.leaf.model

class AnswerRecord: BaseModel() {
  lateinit var question: Question
  var questionSuite: Suite? = null
  lateinit var interpretation: Interpretation
  var answerInputs: List<UserInput> = arrayListOf()
}

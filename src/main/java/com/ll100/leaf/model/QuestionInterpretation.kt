/*
 * Links a question to an interpretation under a row id string; all three fields are lateinit.
 */
package com.ll100.leaf.model

class QuestionInterpretation : BaseModel() {
  lateinit var interpretation: Interpretation
  lateinit var question: Question
  lateinit var rowId: String
}

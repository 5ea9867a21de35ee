/*
 * Bundles a suite with its questions and the interpretation that explains them.
 */
package com.ll100.leaf.model

class SuiteInterpretation : BaseModel() {
  lateinit var suite: Suite
  var questions: List<Question> = arrayListOf()
  lateinit var interpretation: Interpretation
}

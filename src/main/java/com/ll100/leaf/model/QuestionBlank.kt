/*
 * One blank of a question, holding its input name, keyboard, weight as an exact fraction, and
 * accepted and displayed answers.
 */
package com.ll100.leaf.model

import org.apache.commons.math3.fraction.BigFraction

class QuestionBlank : BaseModel() {
    lateinit var inputName: String
    lateinit var keyboard: String
    lateinit var weight: BigFraction
    var size: String? = null
    var correctAnswers: List<String> = ArrayList()
    var questionId: Long = 0
    var displayAnswers: List<String>? = null
}

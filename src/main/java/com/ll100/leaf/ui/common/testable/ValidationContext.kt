/*
 * Contract shared by answer checks: they read the session and the userInputs map, and fetch the
 * inputs of one question or several through the two lookups.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.Interpretation
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.UserInput

/**
 * What a page's answer check may read and change: the interpretation of the paper and the
 * learner's inputs, keyed by question input id.
 */
interface ValidationContext {
    var session: Interpretation?
    var userInputs: MutableMap<Long, UserInput>

    fun getInputsForQuestion(question: Question): List<UserInput>

    fun getInputsForQuestions(questions: List<Question>): List<UserInput>
}

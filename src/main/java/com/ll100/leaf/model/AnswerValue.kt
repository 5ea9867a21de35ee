/*
 * Holds one answer typed for a question input and converts it to a pending UserInput, copying both
 * ids and the answer text.
 */
package com.ll100.leaf.model

class AnswerValue : BaseModel() {
    var questionId: Long = 0
    var questionInputId: Long = 0
    var value: String? = null

    fun toAnswerInput(): UserInput {
        val answerInput = UserInput()
        answerInput.questionId = questionId
        answerInput.questionInputId = questionInputId
        answerInput.answerText = value
        answerInput.status = InputStatus.pending

        return answerInput
    }
}

/*
 * One answer to a question blank, holding its status, a fractional score, a comment, a match rate,
 * answer text or audio, and attachments.
 */
package com.ll100.leaf.model

import java.math.BigDecimal
import org.apache.commons.math3.fraction.BigFraction

class UserInput() : BaseModel() {
    var collected = false
    var status = InputStatus.pending
    var score: BigFraction? = null
    var comment: String? = null
    var answerMatchRate: BigDecimal? = null

    var answerText: String? = null
    var questionId: Long = 0L
    var questionInputId: Long = 0L

    var answerAudioUrl: String? = null
    var attachments: MutableList<Attachment> = mutableListOf()

    /**
     * With useAnswer set, the blank's display answers joined by spaces become the answer text.
     * Status becomes correct only when that text is non-empty, so a null or empty answer list
     * leaves it pending.
     */
    constructor(questionInput: QuestionBlank, useAnswer: Boolean = false): this() {
        questionId = questionInput.questionId
        questionInputId = questionInput.id
        if (useAnswer) {
            answerText = questionInput.displayAnswers?.joinToString(" ")
            if (!answerText.isNullOrEmpty()) {
                status = InputStatus.correct
            }
        }
    }

    companion object
}

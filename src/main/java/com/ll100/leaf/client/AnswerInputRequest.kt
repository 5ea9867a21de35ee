/*
 * Builds a PATCH that updates one answer input inside a homework's answer sheet, sending an
 * optional comment and a score as form fields and parsing the reply as a UserInput.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.CoursewareSelection
import com.ll100.leaf.model.PaperAttempt
import com.ll100.leaf.model.UserInput
import com.ll100.leaf.utils.DateFormatter
import okhttp3.Request
import org.apache.commons.math3.fraction.BigFraction

class AnswerInputRequest : ResponseRequest<UserInput>(), RequestTarget {

    fun withHomework(homework: CoursewareSelection): AnswerInputRequest {
        this.interpolations["homework"] = homework.id
        return this
    }

    fun setComment(comment: String?): AnswerInputRequest {
        this.addFormField("comment", comment)
        return this
    }

    fun initEndpoint(): AnswerInputRequest {
        // The three placeholders {homework}, {answer_sheet} and {answer_input} are filled by
        // withHomework, withAnswerSheet and withAnswerInput, each of which takes a model object
        // and uses only its id.
        this.setEndpoint("/v2/teachers/homeworks/{homework}/answer_sheets/{answer_sheet}/answer_inputs/{answer_input}")
        return this
    }

    fun withAnswerSheet(answerSheet: PaperAttempt): AnswerInputRequest {
        this.interpolations["answer_sheet"] = answerSheet.id
        return this
    }

    fun withAnswerInput(answerInput: UserInput): AnswerInputRequest {
        this.interpolations["answer_input"] = answerInput.id
        return this
    }

    fun withScore(score: BigFraction): AnswerInputRequest {
        // The score is an exact fraction and is turned into text by DateFormatter.formatScore
        // before it becomes a form field.
        this.addFormField("score", DateFormatter.formatScore(score))
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return this.buildRequestBuilder(baseUrl).patch(this.buildRequestBody()).build()
    }
}

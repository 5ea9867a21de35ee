/*
 * Builds a POST that submits scores and comments for the unchecked answer inputs of one question
 * in a teacher's homework. Both "{homework}" and "{question}" must be filled, through withHomework
 * and withQuestion, before buildRequest. The body is url-encoded, since no file parts are added.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.BatchResult
import com.ll100.leaf.model.CoursewareSelection
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.UserInput
import okhttp3.Request

class HomeworkQuestionCheck : ResponseRequest<BatchResult>(), RequestTarget {
    fun withHomework(homework: CoursewareSelection): HomeworkQuestionCheck {
        this.interpolations["homework"] = homework.id
        return this
    }

    fun withEndpoint(): HomeworkQuestionCheck {
        this.endpoint = "/v2/teachers/homeworks/{homework}/questions/{question}/check"
        return this
    }

    fun withQuestion(question: Question): HomeworkQuestionCheck {
        this.interpolations["question"] = question.id
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        val builder = buildRequestBuilder(baseUrl)
        return builder.post(buildRequestBody()).build()
    }

    fun addUncheckedAnswerInputs(answerInputs: Collection<UserInput>): HomeworkQuestionCheck {
        // The index starts at 0 on each call; e.g. the second input yields
        // "unchecked_answer_inputs_attributes[1][score]", and a second call repeats the same names
        // from 0.
        for ((index, answerInput) in answerInputs.withIndex()) {
            this.addFormField("unchecked_answer_inputs_attributes[" + index + "][id]", answerInput.id)
            this.addFormField("unchecked_answer_inputs_attributes[" + index + "][score]", answerInput.score.toString())
            this.addFormField("unchecked_answer_inputs_attributes[" + index + "][comment]", answerInput.comment)
        }
        return this
    }

}

/*
 * Builds a GET for the answer sheet of one homework paper.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.PaperAttempt
import okhttp3.Request

class HomeworkPaperAnswerSheet : ResponseRequest<PaperAttempt>(), RequestTarget {
    fun withHomeworkPaperId(id: Long?): HomeworkPaperAnswerSheet {
        // A null id leaves interpolations unchanged, so "{homework_paper}" keeps any value set
        // earlier or stays unset.
        if (id != null) {
            this.interpolations["homework_paper"] = id
        }
        return this
    }

    fun withEndpoint(): HomeworkPaperAnswerSheet {
        this.endpoint = "/v2/students/homework_papers/{homework_paper}/answer_sheet"
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        val builder = buildRequestBuilder(baseUrl)
        return builder.get().build()
    }

}

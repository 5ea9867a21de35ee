/*
 * Fetches a student's paper for one homework with a GET and wraps it in a HomeworkPaperHolder.
 * handleResponse replaces the default parsing. A 404 yields a holder with no paper, a success is
 * parsed straight into a HomeworkPaper, and any other status falls back to the base handling.
 */
package com.ll100.leaf.api.request

import com.ll100.leaf.account.HomeworkPaper
import com.ll100.leaf.account.HomeworkPaperHolder
import com.ll100.leaf.client.RequestTarget
import com.ll100.leaf.client.ResponseRequest
import com.ll100.leaf.utils.GsonUtils
import okhttp3.Request
import okhttp3.Response

class StudentHomeworkPaperRequest : ResponseRequest<HomeworkPaperHolder>(), RequestTarget {

    fun setHomeworkId(homeworkId: Long) {
        interpolations["homework"] = homeworkId
    }

    fun initEndpoint() {
        endpoint = "/v3/students/homeworks/{homework}/homework_paper"
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }

    override fun handleResponse(response: Response): HomeworkPaperHolder {
        // A missing paper is answered with 404 and yields an empty holder
        return if (response.code() == 404) {
            HomeworkPaperHolder(null)
        } else {
            if (response.isSuccessful) {
                // The body is parsed as a bare HomeworkPaper, not as a holder, and then wrapped.
                // For example, a 200 reply gives a holder with that paper, and a 500 reply goes to
                // super.
                val data = GsonUtils.fromJson<HomeworkPaper>(readBody(response), HomeworkPaper::class.java)
                HomeworkPaperHolder(data)
            } else super.handleResponse(response)
        }
    }
}

/*
 * Lists the homework papers of one teacher homework with a GET. The id from setHomeworkId goes
 * under "homework", which matches the {homework} segment in the template set by initEndpoint.
 */
package com.ll100.leaf.api.request

import com.ll100.leaf.account.HomeworkPaper
import com.ll100.leaf.client.ListResultRequest
import com.ll100.leaf.client.RequestTarget
import okhttp3.Request

class HomeworkPapersRequest : ListResultRequest<HomeworkPaper>(), RequestTarget {

    fun setHomeworkId(homeworkId: Long) {
        interpolations["homework"] = homeworkId
    }

    fun initEndpoint() {
        endpoint = "/v3/teachers/homeworks/{homework}/homework_papers"
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}

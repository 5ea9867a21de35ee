/*
 * Posts the time spent on one homework's reference record and reads the reply as a
 * HomeworkPaperProgress. setHomework supplies the {homework} key for the endpoint set by setPath,
 * and both must run before buildRequest.
 */
package com.ll100.leaf.api.request

import com.ll100.leaf.account.HomeworkPaperProgress
import com.ll100.leaf.client.RequestTarget
import com.ll100.leaf.client.ResponseRequest
import okhttp3.Request

class HomeworkReferenceRecordRequest : ResponseRequest<HomeworkPaperProgress>(), RequestTarget {

    fun setHomework(homework: Long) {
        interpolations["homework"] = homework
    }

    fun setPath() {
        setEndpoint("/v3/students/homeworks/{homework}/reference_records")
    }

    fun setSpentTime(spentTime: Int) {
        addFormField("spent_time", spentTime)
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
    }

}

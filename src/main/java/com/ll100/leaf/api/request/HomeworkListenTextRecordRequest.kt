/*
 * Posts a listen-text record for one homework and reads the reply as a HomeworkPaperPlayback.
 * setHomework stores the value under the key used by the {homework} placeholder in setPath's
 * endpoint, so both must run before buildRequest.
 */
package com.ll100.leaf.api.request

import com.ll100.leaf.account.HomeworkPaperPlayback
import com.ll100.leaf.client.RequestTarget
import com.ll100.leaf.client.ResponseRequest
import okhttp3.Request

class HomeworkListenTextRecordRequest : ResponseRequest<HomeworkPaperPlayback>(), RequestTarget {

    fun setHomework(homework: Long) {
        interpolations["homework"] = homework
    }

    fun setPath() {
        setEndpoint("/v3/students/homeworks/{homework}/listen_text_records")
    }

    fun setPlayedTime(playedTime: Double?) {
        // played_time goes in the query string, while finished and spent_time go in the form body.
        addQueryParam("played_time", playedTime)
    }

    fun setFinished(finished: Boolean) {
        addFormField("finished", finished)
    }

    fun setSpentTime(spentTime: Int) {
        addFormField("spent_time", spentTime)
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
    }

}

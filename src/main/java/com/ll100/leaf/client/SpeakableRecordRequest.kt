/*
 * Builds a GET for the speakable record of one homework paper, whose raw id fills the
 * {homework_paper} placeholder, and parses the reply as a HomeworkRecording.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.HomeworkRecording
import okhttp3.Request

class SpeakableRecordRequest : ResponseRequest<HomeworkRecording>(), RequestTarget {

    fun withHomeworkPaper(homeworkPaper: Long): SpeakableRecordRequest {
        this.interpolations["homework_paper"] = homeworkPaper
        return this
    }

    fun initEndpoint(): SpeakableRecordRequest {
        this.setEndpoint("/v2/teachers/homework_papers/{homework_paper}/speakable_record")
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return this.buildRequestBuilder(baseUrl).get().build()
    }
}

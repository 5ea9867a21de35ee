/*
 * Builds a GET for the speakable records of one schoolbook, narrowed by query parameters for
 * latest, courseware and courseware textbook. The schoolbook placeholder and the endpoint must
 * both be set before buildRequest.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.HomeworkRecording
import com.ll100.leaf.model.Textbook
import okhttp3.Request

class SchoolbookSpeakableRecords : ListResultRequest<HomeworkRecording>(), RequestTarget {
    fun withLatest(latest: Boolean): SchoolbookSpeakableRecords {
        // Sent as latest=1 or latest=0.
        this.addQueryParam("latest", latest)
        return this
    }

    fun withSchoolbookId(id: Long): SchoolbookSpeakableRecords {
        // withSchoolbookId and withSchoolbook write the same key, so whichever runs last decides
        // the path.
        this.interpolations["schoolbook"] = id
        return this
    }

    fun withEndpoint(): SchoolbookSpeakableRecords {
        this.endpoint = "/v2/students/schoolbooks/{schoolbook}/speakable_records"
        return this
    }

    fun withCoursewareTextbookId(id: Long): SchoolbookSpeakableRecords {
        // Query parameters accumulate, so calling these setters twice sends the name twice instead
        // of replacing it.
        this.addQueryParam("courseware[textbook_id]", id)
        return this
    }

    fun withCourseware(courseware: Courseware2): SchoolbookSpeakableRecords {
        this.addQueryParam("courseware[id]", courseware.id)
        return this
    }

    fun withSchoolbook(schoolbook: Textbook): SchoolbookSpeakableRecords {
        this.interpolations["schoolbook"] = schoolbook.id
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        val builder = buildRequestBuilder(baseUrl)
        return builder.get().build()
    }

}

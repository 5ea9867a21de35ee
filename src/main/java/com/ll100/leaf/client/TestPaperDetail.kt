/*
 * Fetches one test paper, or one partition of it, as a Paper. Several setters fill the same
 * test_paper placeholder from a selection's courseware, a courseware, a nullable id or a plain id,
 * and the last one called wins.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.CoursewareSelection
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.Paper
import okhttp3.Request

class TestPaperDetail: ResponseRequest<Paper>(), RequestTarget {
    override fun buildRequest(baseUrl: String): Request {
        // No method is set, so OkHttp builds a GET.
        return buildRequestBuilder(baseUrl).build()
    }

    fun setTestPaper(homework: CoursewareSelection): TestPaperDetail {
        interpolations["test_paper"] = homework.courseware.id
        return this
    }

    fun setCourseware(courseware: Courseware2): TestPaperDetail {
        interpolations["test_paper"] = courseware.id
        return this
    }

    /**
     * The partition id may be null and is stored as it is, for the {/partition} segment of the
     * path.
     */
    fun setPartition(id: Long?): TestPaperDetail {
        interpolations["partition"] = id
        return this
    }

    fun setTestPaper(id: Long?): TestPaperDetail {
        interpolations["test_paper"] = id
        return this
    }

    fun setTestPaperId(id: Long): TestPaperDetail {
        interpolations["test_paper"] = id
        return this
    }


    fun initEndpoint(): TestPaperDetail {
        setEndpoint("/v2/test_papers/{test_paper}{/partition}")
        // initEndpoint also adds with_hidden=1, so each request set up through it carries that
        // query parameter.
        addQueryParam("with_hidden", "1")
        return this
    }

}

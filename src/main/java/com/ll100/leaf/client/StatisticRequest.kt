/*
 * Builds a GET on one class's question statistics, with the class id in the path and every filter,
 * paging and ordering value as a query parameter. The model filters go through addId, which sends
 * only the model's id. Subject and limit are always sent once their setters are called. Setters
 * return this for chaining before buildRequest.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.BaseModel
import com.ll100.leaf.model.QuestionStatistic
import com.ll100.leaf.model.SchoolClass
import okhttp3.Request

/**
 * One page of a class's wrong-answer statistics per question, with the teacher's filters. A filter
 * left null is not sent.
 */
class StatisticRequest : ListResultRequest<QuestionStatistic>(), RequestTarget {

    fun initEndpoint(): StatisticRequest {
        setEndpoint("/v2/teachers/clazzes/{clazz}/question_statistics")
        return this
    }

    fun setClazz(clazz: SchoolClass): StatisticRequest {
        interpolations["clazz"] = clazz.id
        return this
    }

    fun setSubject(subjectId: Long): StatisticRequest {
        addQueryParam("subject_id", subjectId)
        return this
    }

    fun setSchoolbook(schoolbook: BaseModel?): StatisticRequest {
        return addId("schoolbook_id", schoolbook)
    }

    fun setQuestionType(questionType: BaseModel?): StatisticRequest {
        return addId("question_type_id", questionType)
    }

    fun setSourceType(sourceType: BaseModel?): StatisticRequest {
        return addId("source_type_id", sourceType)
    }

    fun setPublisher(publisher: BaseModel?): StatisticRequest {
        return addId("publisher_id", publisher)
    }

    fun setTextbook(textbook: BaseModel?): StatisticRequest {
        return addId("textbook_id", textbook)
    }

    fun setGrade(grade: BaseModel?): StatisticRequest {
        return addId("grade_id", grade)
    }

    fun setLimit(limit: Int): StatisticRequest {
        addQueryParam("limit", limit)
        return this
    }

    /**
     * Page and page size are passed as strings and sent unchanged.
     */
    fun setPage(page: String): StatisticRequest {
        addQueryParam("page", page)
        return this
    }

    fun setPerPage(perPage: String): StatisticRequest {
        addQueryParam("per_page", perPage)
        return this
    }

    fun setOrderBy(orderBy: String): StatisticRequest {
        addQueryParam("order_by", orderBy)
        return this
    }

    /**
     * A null keyword adds nothing; an empty string is still sent.
     */
    fun setKeyword(keyword: String?): StatisticRequest {
        keyword?.let { addQueryParam("keyword", it) }
        return this
    }

    /**
     * E.g. a grade with id 7 adds grade_id=7; a null model leaves the filter out, so one helper
     * serves all six filters.
     */
    private fun addId(name: String, model: BaseModel?): StatisticRequest {
        model?.let { addQueryParam(name, it.id) }
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}

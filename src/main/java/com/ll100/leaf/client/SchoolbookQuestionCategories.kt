/*
 * Lists the question categories of one textbook with a GET. setSchoolbook puts the textbook id
 * into {schoolbook} and initEndpoint sets the path, and both return the same instance so the calls
 * chain.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.QuestionCategory
import com.ll100.leaf.model.Textbook
import okhttp3.Request

class SchoolbookQuestionCategories: ListResultRequest<QuestionCategory>(), RequestTarget {
    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }

    fun setSchoolbook(schoolbook: Textbook): SchoolbookQuestionCategories {
      interpolations["schoolbook"] = schoolbook.id
      return this
    }


    fun initEndpoint(): SchoolbookQuestionCategories {
      setEndpoint("/v2/schoolbooks/{schoolbook}/question_categories")
      return this
    }

}

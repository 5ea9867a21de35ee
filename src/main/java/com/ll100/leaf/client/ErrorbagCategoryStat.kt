/*
 * Requests error-bag statistics grouped by question category for one textbook, with a GET after
 * setSchoolbook fills {schoolbook} and initEndpoint sets the path.
 */
package com.ll100.leaf.client

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.QuestionCategory
import com.ll100.leaf.utils.GsonUtils
import okhttp3.Request
import okhttp3.Response

class ErrorbagCategoryStat: ListResultRequest<QuestionCategory>(), RequestTarget {
    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }

    /**
     * The list comes wrapped in an object, so parseBody reads the body as a JsonObject and takes
     * its question_categories member back out as JSON text. GsonUtils then decodes that text into
     * the list. The TypeToken keeps the ArrayList<QuestionCategory> element type, which a plain
     * class literal would lose to erasure.
     */
    override fun parseBody(response: Response): ArrayList<QuestionCategory> {
        val question_categories = Gson().fromJson(readBody(response), JsonObject::class.java).get("question_categories").toString()
        val new_type = object : TypeToken<ArrayList<QuestionCategory>>() {}.type

        return GsonUtils.fromJson(question_categories, new_type)
    }

    fun setSchoolbook(schoolbook: Textbook): ErrorbagCategoryStat {
      interpolations["schoolbook"] = schoolbook.id
      return this
    }

    fun initEndpoint(): ErrorbagCategoryStat {
      setEndpoint("/v2/errorbag/{schoolbook}/records/stat_by_question_categories")
      return this
    }

}

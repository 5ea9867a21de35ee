/*
 * Fetches per-textbook statistics for a schoolbook's errorbag as a list of CoursewarePackage. The
 * response is a JSON object, and parseBody takes its textbooks member before it maps the elements.
 */
package com.ll100.leaf.client

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.ll100.leaf.model.CoursewarePackage
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.utils.GsonUtils
import okhttp3.Request
import okhttp3.Response

class TextbookStatRequest : ListResultRequest<CoursewarePackage>(), RequestTarget {

  fun withSchoolbook(schoolbook: Textbook): TextbookStatRequest {
    interpolations["schoolbook"] = schoolbook.id
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    val request = buildRequestBuilder(baseUrl)
        .get()
        .build()
    return request
  }

  override fun parseBody(response: Response): ArrayList<CoursewarePackage> {
    // The TypeToken subclass keeps the ArrayList<CoursewarePackage> element type, which type
    // erasure would otherwise drop.
    val typeAdapter = TextbookStatListType().type
    val sourceBody = readBody(response)
    val gson = Gson()
    // The textbooks member is turned back into text so that GsonUtils can parse it with that type.
    val json = gson.fromJson(sourceBody, JsonObject::class.java)
        .get("textbooks").toString()
    return GsonUtils.fromJson(json, typeAdapter)
  }

  class TextbookStatListType : TypeToken<ArrayList<CoursewarePackage>>()

  fun prepare(): TextbookStatRequest {
    setEndpoint("/v2/errorbag/{schoolbook}/records/stat_by_textbooks")
    return this
  }
}

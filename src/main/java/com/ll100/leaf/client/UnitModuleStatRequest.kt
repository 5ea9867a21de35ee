/*
 * Fetches per-unit-module statistics for a schoolbook's errorbag as a list of CoursewareUnits.
 * parseBody reads the JSON object, takes its unit_modules member and maps it through a TypeToken
 * to the list type.
 */
package com.ll100.leaf.client

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.ll100.leaf.model.CoursewareUnits
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.utils.GsonUtils
import okhttp3.Request
import okhttp3.Response

class UnitModuleStatRequest : ListResultRequest<CoursewareUnits>(), RequestTarget {

  fun withSchoolbook(schoolbook: Textbook): UnitModuleStatRequest {
    interpolations["schoolbook"] = schoolbook.id
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    val request = buildRequestBuilder(baseUrl)
      .get()
      .build()
    return request
  }

  override fun parseBody(response: Response): ArrayList<CoursewareUnits> {
    val sourceBody = readBody(response )
    val gson = Gson()
    val json = gson.fromJson(sourceBody, JsonObject::class.java)
      .get("unit_modules").toString()
    val  typeAdapter = UnitModuleStatListType().type
    return GsonUtils.fromJson(json, typeAdapter)
  }

  /**
   * A TypeToken subclass keeps the generic element type at runtime.
   */
  class UnitModuleStatListType : TypeToken<ArrayList<CoursewareUnits>>()

  fun prepare(): UnitModuleStatRequest {
    setEndpoint("/v2/errorbag/{schoolbook}/records/stat_by_unit_modules")
    return this
  }
}

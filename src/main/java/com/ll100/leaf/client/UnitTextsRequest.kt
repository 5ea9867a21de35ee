/*
 * Fetches the unit texts of a textbook, given by its raw id, and parses them as a list of
 * ListeningCourseware.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.CoursewareUnits
import com.ll100.leaf.model.ListeningCourseware
import okhttp3.Request

class UnitTextsRequest : ListResultRequest<ListeningCourseware>(), RequestTarget {

    fun setSchoolbook(schoolbook: Long): UnitTextsRequest {
        interpolations["schoolbook"] = schoolbook
        return this
    }

    fun initEndpoint(): UnitTextsRequest {
        setEndpoint("/v2/schoolbooks/{schoolbook}/unit_texts")
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        // No method is set, so the OkHttp Request.Builder default of GET applies.
        return buildRequestBuilder(baseUrl)
            .build()
    }

    fun setUnitModules(unitModules: List<CoursewareUnits>): UnitTextsRequest {
        for (unitModule in unitModules) {
            // Each module adds another unit_module_id field under the same name.
            addFormField("unit_module_id", unitModule.id)
        }
        return this
    }

}

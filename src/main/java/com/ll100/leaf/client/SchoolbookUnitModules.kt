/*
 * Lists the unit modules of one textbook, decoded as CoursewareUnits, from the textbook's
 * unit_modules path.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.CoursewareUnits
import com.ll100.leaf.model.Textbook
import okhttp3.Request

class SchoolbookUnitModules: ListResultRequest<CoursewareUnits>(), RequestTarget {
    override fun buildRequest(baseUrl: String): Request {
        // No HTTP method is set, so OkHttp's Request.Builder sends this as a GET.
        return buildRequestBuilder(baseUrl).build()
    }

    fun setSchoolbook(schoolbook: Textbook): SchoolbookUnitModules {
      interpolations["schoolbook"] = schoolbook.id
      return this
    }

    /**
     * Fills the same schoolbook placeholder as setSchoolbook, for callers that hold only the id.
     * Whichever of the two runs last wins.
     */
    fun setSchoolbookId(schoolbook_id: Long): SchoolbookUnitModules {
      interpolations["schoolbook"] = schoolbook_id
      return this
    }


    fun initEndpoint(): SchoolbookUnitModules {
      setEndpoint("/v2/schoolbooks/{schoolbook}/unit_modules")
      return this
    }

}

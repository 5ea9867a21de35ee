/*
 * Lists the coursewares of one textbook with a GET. The list can be narrowed by type, by error-bag
 * units and by textbook packages. Each setter adds query parameters, and prepare sets the template
 * whose {schoolbook} placeholder setSchoolbook fills.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.CoursewarePackage
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.CoursewareUnits
import com.ll100.leaf.model.Textbook
import okhttp3.Request

class SchoolbookCoursewaresRequest : ListResultRequest<Courseware2>(), RequestTarget {
    fun setSchoolbook(schoolbook: Textbook): SchoolbookCoursewaresRequest {
        interpolations["schoolbook"] = schoolbook.id
        return this
    }

    fun addErrorbagUnits(unitModules: List<CoursewareUnits>): SchoolbookCoursewaresRequest {
        // Units are flattened across modules, so two modules holding 2 and 3 units add five
        // errorbag_unit_id[] values.
        for (unitModule in unitModules) {
            for (unit in unitModule.units) {
                addQueryParam("errorbag_unit_id[]", unit.id)
            }
        }
        return this
    }

    fun setType(type: String): SchoolbookCoursewaresRequest {
        addQueryParam("type", type)
        return this
    }

    fun prepare(): SchoolbookCoursewaresRequest {
        setEndpoint("/v2/schoolbooks/{schoolbook}/coursewares")
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl)
            .get().build()
    }

    fun setTextbooks(textbooks: List<CoursewarePackage>): SchoolbookCoursewaresRequest {
        // Adds one textbook_id[] value per package, in list order.
        for (textbook in textbooks) {
            addQueryParam("textbook_id[]", textbook.id)
        }
        return this
    }

}

/*
 * Builds a PATCH that sends a new name for one student in a class: the {clazz} and {student}
 * placeholders take the SchoolClass and MemberStatus ids, and the name goes in the form body.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.MemberStatus
import com.ll100.leaf.model.SchoolClass
import okhttp3.Request

class ClazzStudentPatchRequest: ResponseRequest<MemberStatus>(), RequestTarget {
	fun initEndpoint(): ClazzStudentPatchRequest {
		this.setEndpoint("/v2/teachers/clazzes/{clazz}/students/{student}")
		return this
	}

	fun setClazz(clazz: SchoolClass): ClazzStudentPatchRequest {
		interpolations["clazz"] = clazz.id
		return this
	}

	fun setStudent(student: MemberStatus): ClazzStudentPatchRequest {
		interpolations["student"] = student.id
		return this
	}

	override fun buildRequest(baseUrl: String): Request {
		return buildRequestBuilder(baseUrl)
			.patch(buildRequestBody())
			.build()
	}

	fun setName(name: String) : ClazzStudentPatchRequest {
		addFormField("name", name)
		return this
	}

}

/*
 * Builds a POST to the teachers' batch workathons endpoint and reads the reply as a list of
 * Workathon. Each setter appends form fields, so the body holds only what was set. setPath must
 * run before buildRequest so the endpoint is known, and it returns this for chaining.
 */
package com.ll100.leaf.api.request

import com.ll100.leaf.account.CoursewareKey
import com.ll100.leaf.account.Workathon
import com.ll100.leaf.client.ListResultRequest
import com.ll100.leaf.client.RequestTarget
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import okhttp3.Request

class BatchWorkathonRequest : ListResultRequest<Workathon>(), RequestTarget {

    fun setDeadlineAt(deadlineAt: Date) {
        // Formats as year-month-day hour:minute on a 24-hour clock in the default time zone, so
        // seconds are dropped.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
        addFormField("deadline_at", sdf.format(deadlineAt))
    }

    fun setPublishedAt(publishedAt: Date) {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
        addFormField("published_at", sdf.format(publishedAt))
    }

    fun setStage(stage: String) {
        addFormField("stage", stage)
    }

    fun setRemark(remark: String) {
        addFormField("remark", remark)
    }

    fun setAllowDisplayCorrect(allowDisplayCorrect: Boolean) {
        addFormField("allow_display_correct", allowDisplayCorrect)
    }

    fun setHomeworks(coursewareV3Pairs: List<CoursewareKey>) {
        // Each key gets its own index, so two keys yield homeworks_attributes[0][...] and
        // homeworks_attributes[1][...]. partition_id is sent only when the key's partition has an
        // id, and schoolbook_id falls back to the courseware id when schoolbookId is null.
        for ((index, coursewareKey) in coursewareV3Pairs.withIndex()) {
            addFormField("homeworks_attributes[$index][courseware_id]", coursewareKey.courseware.id)
            if (coursewareKey.partition?.id !== null) {
                addFormField("homeworks_attributes[$index][partition_id]", coursewareKey.partition!!.id)
            }
            addFormField("homeworks_attributes[$index][schoolbook_id]", coursewareKey.schoolbookId ?: coursewareKey.courseware.id)
        }
    }

    fun setStudentIds(studentIds: List<Long>) {
        // Sends the same studentship_ids[] field once per id, in list order; an empty list adds
        // nothing.
        studentIds.forEachIndexed { _, studentId ->
            addFormField("studentship_ids[]", studentId)
        }
    }

    fun setClazzIds(clazzIds: List<Long>) {
        clazzIds.forEachIndexed { _, clazzId ->
            addFormField("clazz_ids[]", clazzId)
        }
    }

    fun setPath(): BatchWorkathonRequest {
        setEndpoint("/v3/teachers/batch_workathons")
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
    }

}

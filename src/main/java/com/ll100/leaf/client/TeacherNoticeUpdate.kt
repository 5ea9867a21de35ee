/*
 * Edits a class notice with a PUT. setClazz and setNotice fill the two placeholders, setTitle and
 * setContent add form fields to the request body, and initEndpoint sets the path.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Announcement
import com.ll100.leaf.model.SchoolClass
import org.joda.time.DateTime
import okhttp3.Request

class TeacherNoticeUpdate : ResponseRequest<Announcement>(), RequestTarget {
    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).put(buildRequestBody()).build()
    }

    fun setClazz(clazz: SchoolClass): TeacherNoticeUpdate {
      interpolations["clazz"] = clazz.id
      return this
    }

    fun setNotice(notice: Announcement): TeacherNoticeUpdate {
      interpolations["notice"] = notice.id
      return this
    }

    fun setTitle(title: String): TeacherNoticeUpdate {
      addFormField("title", title)
      return this
    }


    fun setContent(content: String): TeacherNoticeUpdate {
      addFormField("content", content)
      return this
    }


    /**
     * The expiry goes into the query string, not into the body with the title and content. The
     * DateTime is passed as it is, so its text form depends on how addQueryParam formats it.
     */
    fun setExpiredAt(expiredAt: DateTime): TeacherNoticeUpdate {
      addQueryParam("expired_at", expiredAt)
      return this
    }


    fun initEndpoint(): TeacherNoticeUpdate {
      setEndpoint("/v2/teachers/clazzes/{clazz}/notices/{notice}")
      return this
    }

}

/*
 * Fetches one account notice as an Announcement. Unlike the other setters here, setNoticeId takes
 * a bare numeric id rather than a model object, and initEndpoint sets the path whose {notice_id}
 * it fills.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Announcement
import okhttp3.Request

class NoticeDetail: ResponseRequest<Announcement>(), RequestTarget {
    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }

    fun setNoticeId(notice_id: Long): NoticeDetail {
      interpolations["notice_id"] = notice_id
      return this
    }

    fun initEndpoint(): NoticeDetail {
      setEndpoint("/v2/account/notices/{notice_id}")
      return this
    }

}

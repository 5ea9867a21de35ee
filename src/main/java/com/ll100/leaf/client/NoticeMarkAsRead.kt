/*
 * Marks one notice as read with a PUT to the mark_as_read path of that notice, sending the body
 * that buildRequestBody produces.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Announcement
import okhttp3.Request
import okhttp3.Response

class NoticeMarkAsRead: ResponseRequest<String>(), RequestTarget {
    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).put(buildRequestBody()).build()
    }

    /**
     * The reply is not decoded: parseBody hands back the raw body text, so callers get a String
     * instead of a model.
     */
    override fun parseBody(response: Response): String {
        return readBody(response)
    }

    fun setNotice(notice: Announcement): NoticeMarkAsRead {
      interpolations["notice"] = notice.id
      return this
    }

    fun initEndpoint(): NoticeMarkAsRead {
      setEndpoint("/v2/account/notices/{notice}/mark_as_read")
      return this
    }

}

/*
 * Lists account notices with a GET. Each chained call adds query parameters, and endpoint sets the
 * path.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Announcement
import com.ll100.leaf.utils.ChannelProvider
import okhttp3.Request

class NoticeList: ListResultRequest<Announcement>(), RequestTarget {
    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }

    fun setLimit(limit: Int): NoticeList {
        addQueryParam("limit", limit)
        return this
    }

    fun filterModal(): NoticeList {
        // modal and unreaded are sent as flags set to true. Not calling the method leaves the
        // parameter out, rather than sending false.
        addQueryParam("modal", true)
        return this
    }

    fun filterUnreaded(): NoticeList {
        addQueryParam("unreaded", true)
        return this
    }

    fun addChannels(): NoticeList {
        // Each channel from ChannelProvider becomes its own channels[] parameter, so the server
        // receives them as an array. With no channels, nothing is added.
        for (item in ChannelProvider.getChannels()) {
            addQueryParam("channels[]", item)
        }

        return this
    }

    // 只取当前有效的通知
    fun filterAvailable(): NoticeList {
        addQueryParam("filter", "available")
        return this
    }

    fun endpoint(): NoticeList {
        setEndpoint("/v2/account/notices")
        return this
    }
}

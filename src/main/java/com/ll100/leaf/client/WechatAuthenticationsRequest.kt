/*
 * Lists the account's WeChat authentications with a plain GET and parses the reply as a list of
 * Memo objects.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Memo
import okhttp3.Request

class WechatAuthenticationsRequest : ListResultRequest<Memo>(), RequestTarget {

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl)
            .get()
            .build()
    }

    fun initEndpoint(): WechatAuthenticationsRequest {
        setEndpoint("/v2/account/wechat_authentications")
        return this
    }
}

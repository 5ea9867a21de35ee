/*
 * Loads one repeat-text MediaBlock. withRepeatText fills the {repeat_text} placeholder from the
 * courseware id.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.MediaBlock
import okhttp3.Request

class RepeatTextRequest() : ResponseRequest<MediaBlock>(), RequestTarget {

  fun withRepeatText(courseware: Courseware2): RepeatTextRequest {
    interpolations["repeat_text"] = courseware.id
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    // No method is set, so the OkHttp Request.Builder default of GET applies and no body is sent.
    val request = buildRequestBuilder(baseUrl).build()
    return request
  }

  fun prepare(): RepeatTextRequest {
    setEndpoint("/v2/repeat_texts/{repeat_text}")
    return this
  }
}

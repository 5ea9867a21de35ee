/*
 * Loads one content page by its slug with a GET and parses the body as an Article; setSlug
 * supplies the {slug} path placeholder.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Article
import okhttp3.Request

class PageRequest : ResponseRequest<Article>(), Endpoint {

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl)
      .get()
      .build()
  }

  fun setSlug(slug: String): PageRequest {
    interpolations["slug"] = slug
    return this
  }

  fun initEndpoint(): PageRequest {
    setEndpoint("/v2/pages/{slug}")
    return this
  }
}

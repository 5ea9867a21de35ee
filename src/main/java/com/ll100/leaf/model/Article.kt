/*
 * Holds an article's title, slug, HTML body, revision counter and optional summary.
 */
package com.ll100.leaf.model

class Article : BaseModel() {
    lateinit var title: String
    lateinit var slug: String
    lateinit var contentHtml: String
    var revision: Int = 0
    var summary: String? = null
}

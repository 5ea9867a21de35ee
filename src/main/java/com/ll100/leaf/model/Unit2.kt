/*
 * Unit heading item built from a mutable name that title follows; pageCachedKey prefixes the id
 * with "unit- ", and an unset id prints as "null".
 */
package com.ll100.leaf.model

class Unit2(name: String) : BaseModel(), HeadingItem {
  var errorbagQuestionsCount: Int = 0
  var unitTextsCount: Int? = null
  var name: String = name
  var tagList: List<String> = ArrayList()

  override val title: String
    get() = this.name

  fun pageCachedKey(): String {
    return "unit- ${this.id}"
  }

  override fun headingType(): String {
    return "Unit"
  }
}

/*
 * Category heading item whose title is its name; pageCachedKey puts the id after
 * "question-category- ", keeping the space before it.
 */
package com.ll100.leaf.model

class QuestionCategory : BaseModel(), HeadingItem {
  var errorbagQuestionsCount: Int = 0
  lateinit var group: String
  lateinit var name: String

  override val title: String
    get() = this.name

  fun pageCachedKey(): String {
    return "question-category- ${this.id}"
  }

  override fun headingType(): String {
    return "QuestionCategory"
  }
}

/*
 * Describes a course subject, matching its language by the exact code string.
 */
package com.ll100.leaf.account

import com.ll100.leaf.model.BaseModel

class CourseSubject: BaseModel() {

  lateinit var code: String
  lateinit var name: String
  lateinit var ticketCode: String
  var description: String? = null
  var posterUrl: String? = null
  var online: Boolean = false

  fun isChinese(): Boolean {
    return code == "chinese"
  }

  fun isEnglish(): Boolean {
    return code == "english"
  }

  /**
   * The key is a fixed prefix plus the id, so id 7 gives SUBJECT-7.
   */
  fun toCacheKey(): String {
    return "SUBJECT-" + id
  }
}

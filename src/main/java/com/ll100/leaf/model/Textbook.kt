/*
 * Describes a textbook volume and derives analytics properties, a display name and a cache key
 * from it.
 */
package com.ll100.leaf.model

class Textbook : BaseModel(), EventTrackable {
  lateinit var subject: Subject
  lateinit var series: String
  lateinit var volumeName: String
  lateinit var coverUrl: String
  lateinit var edition: Edition
  var gradeCode: String? = null

  override fun eventProps(): MutableMap<String, Any> {
    return mutableMapOf<String, Any>(
      "学科" to (subject.name),
      "教材" to series,
      "教科书" to fullname
    )
  }

  /**
   * Series "A" with volume "B" gives "A B".
   */
  val fullname: String
    get() = String.format("%s %s", series, volumeName)

  /**
   * Subject id 3 and textbook id 7 give "SUBJECT-3-schoolbook-7".
   */
  fun toCacheKey(): String {
    return "SUBJECT-" + subject.id.toString() + "-schoolbook-" + id.toString()
  }
}

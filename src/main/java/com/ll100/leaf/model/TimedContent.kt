/*
 * Data holder for a content string with a required position and an optional time and duration.
 */
package com.ll100.leaf.model

class TimedContent : BaseModel() {
  var content: String? = null
  var duration: Double? = null
  lateinit var position: String
  var time: Double? = null
}

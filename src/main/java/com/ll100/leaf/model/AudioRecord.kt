/*
 * Plain data holder pairing an original clip's time, duration and position with a recording's
 * time, duration, score string and per-word details.
 */
package com.ll100.leaf.model

class AudioRecord : BaseModel() {
  var details: List<WordScore>? = null
  var originDuration: Double? = null
  var originPosition: String? = null
  var originTime: Double? = null
  var recordDuration: Double? = null
  var recordTime: Double? = null
  var score: String? = null
}

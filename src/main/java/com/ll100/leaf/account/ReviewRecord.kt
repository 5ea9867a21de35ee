/*
 * Holds one review entry's data: origin and recording durations and times, an origin position
 * string, a score string and per-word scores.
 */
package com.ll100.leaf.account

import com.ll100.leaf.model.BaseModel
import com.ll100.leaf.model.WordScore

class ReviewRecord : BaseModel() {
    var originDuration: Double? = null
    var originTime: Double? = null
    var originPosition: String? = null
    var recordDuration: Double? = null
    var recordTime: Double? = null
    var score: String? = null
    var details: List<WordScore>? = null
}

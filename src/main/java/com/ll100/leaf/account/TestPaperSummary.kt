/*
 * Summarizes a test paper by name, total score and estimated time, and the estimated time defaults
 * to zero.
 */
package com.ll100.leaf.account

import com.ll100.leaf.model.BaseModel
import java.math.BigDecimal

class TestPaperSummary : BaseModel() {

    lateinit var totalScore: BigDecimal
    lateinit var name: String
    var estimateTime: Int = 0
}

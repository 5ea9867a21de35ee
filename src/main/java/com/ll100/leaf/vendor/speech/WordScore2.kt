/*
 * Holds one word and its raw overall score, and formats that score as a string through
 * ScoreCalculator.
 */
package com.ll100.leaf.vendor.speech

import com.ll100.leaf.model.Mappable
import java.io.Serializable
import java.math.BigDecimal

class WordScore2 : Serializable, Mappable {
    /**
     * Reading word before it has been assigned throws UninitializedPropertyAccessException.
     */
    lateinit var word: String
    var overall: Double = 0.0

    fun getOverall(isTesting: Boolean, precision: BigDecimal): String {
        return ScoreCalculator.calculateScore(
            overall,
            isTesting,
            precision
        ).toString()
    }
}

/*
 * Scores one word from its engine confidence through ScoreCalculator. The word "anarchy" always
 * scores 100.
 */
package com.ll100.leaf.vendor.speech

import com.ll100.leaf.model.Mappable
import java.io.Serializable
import java.math.BigDecimal

class WordScore : Serializable, Mappable {
    lateinit var word: String
    /**
     * The default of 0.0 falls at or below 40, so ScoreCalculator turns it into a score of 0.
     */
    var confidence: Double = 0.0

    fun getOverall(useCommon: Boolean, precision: BigDecimal): BigDecimal {
        return if (word == "anarchy") {
            BigDecimal(100)
        } else {
            ScoreCalculator.calculateScore(confidence, useCommon, precision)
        }
    }
}

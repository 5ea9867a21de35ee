/*
 * Caps a raw confidence at 100 times the precision, divides by the precision, optionally scales it
 * by 0.9, and zeroes any result at or below 40.
 */
package com.ll100.leaf.vendor.speech

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode

class ScoreCalculator {

    companion object {
        fun calculateScore(confidence: Double, useCommon: Boolean, precision: BigDecimal): BigDecimal {
            @Suppress("NAME_SHADOWING")
            val confidence = (precision * BigDecimal(100)).min(BigDecimal(confidence))

            var score = confidence.divide(precision, MathContext.DECIMAL128)
            if (useCommon) {
                score = score * BigDecimal(0.90)
            }
            if (score <= BigDecimal(40)) {
                score = BigDecimal.ZERO
            }

            return score.setScale(2, RoundingMode.UP)
        }
    }
}

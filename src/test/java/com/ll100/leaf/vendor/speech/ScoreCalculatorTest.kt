/*
 * Checks that ScoreCalculator.calculateScore, given false and a factor of 0.8, maps 70.0 to 87.50
 * and 30.0 to 0.00, both at two decimals.
 */
package com.ll100.leaf.vendor.speech

import org.junit.Assert.assertEquals
import org.junit.Test
import java.math.BigDecimal

class ScoreCalculatorTest {
    @Test
    fun scoresKeepTheirFractionAndLowScoresBecomeZero() {
        assertEquals(BigDecimal("87.50"), ScoreCalculator.calculateScore(70.0, false, BigDecimal("0.8")))
        assertEquals(BigDecimal("0.00"), ScoreCalculator.calculateScore(30.0, false, BigDecimal("0.8")))
    }
}

/*
 * Score arithmetic on exact BigFraction values.
 */
package com.ll100.leaf.utils

import org.apache.commons.math3.fraction.BigFraction

object ScoreUtils {
    /**
     * Returns a new fraction; score itself is left unchanged.
     */
    fun add(score: BigFraction, other: BigFraction): BigFraction = score.add(other)

    /**
     * Share of the total, e.g. 3 of 4 gives 3/4; a zero total throws.
     */
    fun ratio(score: BigFraction, totalScore: BigFraction): BigFraction = score.divide(totalScore)
}

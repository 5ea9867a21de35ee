/*
 * Averages the per-word scores into a sentence score and gives zero when the word list is null or
 * empty.
 */
package com.ll100.leaf.vendor.speech

import com.ll100.leaf.model.Mappable
import java.io.Serializable
import java.math.BigDecimal

class SentenceScore : Serializable, Mappable {
    var words: MutableList<WordScore>? = null

    fun getOverall(useCommon: Boolean, precision: BigDecimal): BigDecimal {
        return words?.takeIf { it.isNotEmpty() }?.let { list ->
            list.map { it.getOverall(useCommon, precision) }
                .reduce { first, second -> first.add(second) }
                .divide(BigDecimal(list.size), 2, BigDecimal.ROUND_HALF_EVEN)
        } ?: BigDecimal.ZERO
    }
}

/*
 * Turns score text into an exact fraction.
 */
package com.ll100.leaf.utils

import org.apache.commons.math3.fraction.BigFraction
import java.math.BigDecimal
import java.math.BigInteger

object FractionParser {
    /**
     * Reads "a/b" as a fraction and anything else as a decimal number, e.g. "3/4", "2.5" or "-1";
     * text that is neither throws NumberFormatException (an IllegalArgumentException).
     */
    fun parse(text: String): BigFraction {
        val value = text.trim()
        val slash = value.indexOf('/')
        if (slash >= 0) {
            // Both sides must be plain integers, so "1.5/2" and "1/2/3" throw
            // NumberFormatException. BigFraction then reduces the result, e.g. "6/-8" gives -3/4.
            val numerator = BigInteger(value.substring(0, slash).trim())
            val denominator = BigInteger(value.substring(slash + 1).trim())
            if (denominator.signum() == 0) {
                throw NumberFormatException("zero denominator: $value")
            }
            return BigFraction(numerator, denominator)
        }
        val decimal = BigDecimal(value)
        // A positive scale means digits after the point: "2.5" is 25 with scale 1, so 25/10, which
        // reduces to 5/2.
        return if (decimal.scale() > 0) {
            BigFraction(decimal.unscaledValue(), BigInteger.TEN.pow(decimal.scale()))
        } else {
            // A scale of zero or below, as in "100" or "1e2" (scale -2), is a whole number and
            // converts exactly to 100.
            BigFraction(decimal.toBigIntegerExact())
        }
    }
}

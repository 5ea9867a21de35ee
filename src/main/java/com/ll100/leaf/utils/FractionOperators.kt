/*
 * Kotlin operator overloads that forward to BigFraction's own methods. Each returns a new fraction
 * and leaves both operands unchanged.
 */
package com.ll100.leaf.utils

import org.apache.commons.math3.fraction.BigFraction

// Arithmetic operators for BigFraction, so scores can be written as a + b, a - b, a * b and a / b.

operator fun BigFraction.plus(other: BigFraction): BigFraction = add(other)

operator fun BigFraction.minus(other: BigFraction): BigFraction = subtract(other)

operator fun BigFraction.times(other: BigFraction): BigFraction = multiply(other)

/**
 * Throws when other is zero, as BigFraction.divide does.
 */
operator fun BigFraction.div(other: BigFraction): BigFraction = divide(other)

/*
 * Formats dates with caller-supplied patterns, second counts as minutes and seconds, and fractions
 * as one-decimal scores; the getters return fixed pattern strings that can be passed to the date
 * methods.
 */
package com.ll100.leaf.utils

import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.apache.commons.math3.fraction.BigFraction

object DateFormatter {
  private var datePattern = "yyyy-MM-dd"
  private var chineseDatePattern = "yyyy年MM月dd日"
  private var dateTimePattern = "yyyy-MM-dd HH:mm"

  fun getDateTimePattern(): String {
    return dateTimePattern
  }

  fun getChineseDatePattern(): String {
    return chineseDatePattern
  }

  fun getDatePattern(): String {
    return datePattern
  }

  public fun formatDate(date: Date, pattern: String):String {
    val sdf = SimpleDateFormat(pattern, Locale.CHINA)
    return sdf.format(date)
  }

  public fun formatDateChina(date: Date, pattern: String):String {
    val sdf = SimpleDateFormat(pattern, Locale.CHINA)
    return sdf.format(date)
  }

  public fun formatDuration(duration:Long): String {
    // Integer division splits the count: 125 gives "2:05"; minutes are not capped, so 3700 gives
    // "61:40".
    val min = duration / 60
    val second= duration - min * 60
    return java.lang.String.format("%d:%02d", min, second)
  }

  fun formatScore(score: BigFraction): String {
    // The value is floored to four decimals, then rounded to one with no trailing zero: 10/3
    // prints "3.3" and 4 prints "4".
    return DecimalFormat("#.#").format(score.bigDecimalValue(4, BigDecimal.ROUND_FLOOR))
  }
}

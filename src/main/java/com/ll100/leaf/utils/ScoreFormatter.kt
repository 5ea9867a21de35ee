/*
 * Turns a score and a total into a percentage, a bucket label and a grade pair, then renders the
 * pair as styled text. gradeOf and formatScore both switch on CoursewareStandard. rank uses plus
 * grades, shanghai_rank uses plain letters, and every other standard splits the percentage into an
 * integer part and a decimal part. The pair holds main text plus an optional small suffix.
 * formatRankGrade shows the suffix as superscript, and formatPercent shows it at half size before
 * a small percent sign.
 */
package com.ll100.leaf.utils

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.text.style.SuperscriptSpan
import com.ll100.leaf.account.CoursewareStandard
import java.math.BigDecimal
import java.util.regex.Pattern

object ScoreFormatter {
    /**
     * Buckets in steps of ten on a 0–100 scale. Anything below 10, negatives included, gives "[0,
     * 10)", and 100 or more gives "[100]".
     */
    private fun scoreRange(decimal: BigDecimal): String {
        return when {
            decimal < BigDecimal(10) -> "[0, 10)"
            decimal < BigDecimal(20) -> "[10, 20)"
            decimal < BigDecimal(30) -> "[20, 30)"
            decimal < BigDecimal(40) -> "[30, 40)"
            decimal < BigDecimal(50) -> "[40, 50)"
            decimal < BigDecimal(60) -> "[50, 60)"
            decimal < BigDecimal(70) -> "[60, 70)"
            decimal < BigDecimal(80) -> "[70, 80)"
            decimal < BigDecimal(90) -> "[80, 90)"
            decimal < BigDecimal(100) -> "[90, 100)"
            else -> "[100]"
        }
    }

    fun accuracyOf(score: BigDecimal, totalScore: BigDecimal): BigDecimal {
        // Keeps the ratio to 4 decimals with half-up rounding, so 17/20 gives 0.8500 and 2/3 gives
        // 0.6667. A zero total returns 0 before divide can throw ArithmeticException.
        return if (totalScore.compareTo(BigDecimal.ZERO) == 0) BigDecimal.ZERO else score.divide(totalScore, 4, BigDecimal.ROUND_HALF_UP)
    }

    fun buildScoreMap(score: BigDecimal, totalScore: BigDecimal): Map<String, Any> {
        // Turns the ratio into a percentage with 2 decimals, so 0.6667 becomes 66.67, which lands
        // in "[60, 70)".
        val accuracy = accuracyOf(score, totalScore).multiply(BigDecimal(100)).setScale(2, BigDecimal.ROUND_HALF_UP)
        return mutableMapOf(
            "成绩" to score,
            "得分率" to accuracy,
            "总分" to totalScore,
            "得分段" to scoreRange(accuracy)
        )
    }

    fun letterGrade(accuracy: BigDecimal): Pair<String, String?> {
        return when {
            // Negative accuracy gives E, and the cut points 60, 70 and 85 separate D, C, B and A.
            // None of these grades has a suffix.
            accuracy < BigDecimal.ZERO -> Pair("E", null)
            accuracy < BigDecimal(60) -> Pair("D", null)
            accuracy < BigDecimal(70) -> Pair("C", null)
            accuracy < BigDecimal(85) -> Pair("B", null)
            else -> Pair("A", null)
        }
    }

    fun gradeOf(accuracy: BigDecimal, standard: CoursewareStandard): Pair<String, String?> {
        // Every grade function here compares accuracy on a 0–100 scale, the same scale
        // buildScoreMap produces.
        return when (standard) {
            CoursewareStandard.rank -> plusGrade(accuracy)
            CoursewareStandard.shanghai_rank -> letterGrade(accuracy)
            else -> splitGrade(accuracy)
        }
    }

    fun splitGrade(accuracy: BigDecimal): Pair<String, String?> {
        // Splits the decimal text at the point. 85.50 gives ("85", ".50") and 90 gives ("90",
        // null).
        val matcher = Pattern.compile("(\\d+)(\\.\\d+)?").matcher(accuracy.toString())
        return if (matcher.find()) {
            Pair(matcher.group(1), matcher.group(2))
        } else {
            Pair(accuracy.toString(), null)
        }
    }

    fun plusGrade(accuracy: BigDecimal): Pair<String, String?> {
        return when {
            accuracy < BigDecimal.ZERO -> Pair("E", null)
            accuracy < BigDecimal(60) -> Pair("D", null)
            accuracy < BigDecimal(70) -> Pair("C", null)
            accuracy < BigDecimal(80) -> Pair("B", null)
            // From 80 up to 85 gives B with a "+" suffix, and 95 or more gives A+. For example,
            // 82.5 gives ("B", "+").
            accuracy < BigDecimal(85) -> Pair("B", "+")
            accuracy < BigDecimal(95) -> Pair("A", null)
            else -> Pair("A", "+")
        }
    }

    // Strips the "grade" prefix and offsets the number by 6; 13 when no value is given.
    fun parseGradeLevel(s: String?): Int {
        // For example, "grade3" gives 9. A remainder that is not an integer makes toInt throw
        // NumberFormatException.
        return s?.replace("grade", "")?.toInt()?.plus(6) ?: 13
    }

    fun formatScore(standard: CoursewareStandard, score: Pair<String, String?>): SpannableStringBuilder {
        return when (standard) {
            // Both rank standards render letter grades; every other standard renders a percentage.
            CoursewareStandard.rank, CoursewareStandard.shanghai_rank -> formatRankGrade(score)
            else -> formatPercent(score)
        }
    }

    fun formatPercent(value: Pair<String, String?>): SpannableStringBuilder {
        val (gradeDigit, percentDigit) = value

        val gradeSpanned = SpannableStringBuilder(gradeDigit)
        val percentSpan = SpannableStringBuilder("%")
        // Draws the percent sign at a third of the surrounding text size.
        percentSpan.setSpan(RelativeSizeSpan(0.33F), 0, percentSpan.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        if (percentDigit != null) {
            // The decimal part, such as ".50", is drawn at half size between the integer and the
            // percent sign.
            val percentDigitSpanned = SpannableStringBuilder(percentDigit ?: "")
            percentDigitSpanned.setSpan(RelativeSizeSpan(0.5f), 0, percentDigitSpanned.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            return SpannableStringBuilder().append(gradeSpanned).append(percentDigitSpanned).append(percentSpan)
        } else {
            return SpannableStringBuilder().append(gradeSpanned).append(percentSpan)
        }
    }

    fun formatRankGrade(value: Pair<String, String?>): SpannableStringBuilder {
        val (gradeDigit, scoreDigit) = value

        val gradeSpanned = SpannableStringBuilder(gradeDigit)
        if (scoreDigit != null) {
            val plusSpanned = SpannableStringBuilder(scoreDigit ?: "")
            // The suffix, such as "+", is raised as superscript after the letter.
            plusSpanned.setSpan(SuperscriptSpan(), 0, plusSpanned.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            return SpannableStringBuilder().append(gradeSpanned).append(plusSpanned)
        } else {
            // Without a suffix, the letter is returned with no styling.
            return gradeSpanned
        }
    }
}

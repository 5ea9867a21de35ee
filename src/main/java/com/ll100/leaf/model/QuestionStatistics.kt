/*
 * Holds one question's school-level total and wrong answer counts. schoolWrongPercent must be set
 * before it is read.
 */
package com.ll100.leaf.model

import java.math.BigDecimal

class QuestionStatistics: BaseModel() {
    var schoolId: Long = 0
    var schoolbookId: Long = 0
    var questionId: Long = 0
    var coursewareId: Long = 0

    var schoolTotalCount: Long = 0
    var schoolWrongCount: Long = 0
    lateinit var schoolWrongPercent: BigDecimal
}

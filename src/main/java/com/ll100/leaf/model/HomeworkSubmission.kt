package com.ll100.leaf.model

import java.math.BigDecimal
import java.util.Date

/**
 * Records a student's submission for a homework, with its scores, counts, and finish and check
 * times.
 */
class HomeworkSubmission : BaseModel() {
    lateinit var accuracy: BigDecimal
    lateinit var totalScore: BigDecimal
    var spentTime: Long = 0
    var workathonerId: Long = 0
    var submissionCount: Int = 0
    var finishedAt: Date? = null
    var checkedAt: Date? = null
    var homeworkId: Long = 0
    var score: BigDecimal? = null
    var revised: Boolean = false
    var overdue: Boolean = false

    /**
     * Unlike isChecked, this also needs finishedAt, so a submission that was checked but not
     * finished is false here and true there.
     */
    val checked: Boolean
        get() = isFinished && checkedAt != null

    val isChecked: Boolean
        get() = checkedAt != null

    val isFinished: Boolean
        get() = finishedAt != null
}

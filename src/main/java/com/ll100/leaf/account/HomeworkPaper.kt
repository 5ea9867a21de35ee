/*
 * Records the state of one homework paper. The three derived flags each just test whether their
 * own timestamp is non-null.
 */
package com.ll100.leaf.account

import com.ll100.leaf.model.BaseModel
import java.math.BigDecimal
import java.util.Date

class HomeworkPaper : BaseModel() {
    var homeworkId: Long = 0
    var workathonerId: Long = 0
    var overdue: Boolean = false
    var finishedAt: Date? = null
    var submissionCount: Int = 0
    var confirmedAt: Date? = null
    var checkedAt: Date? = null
    /**
     * Unlike the nullable score, accuracy is lateinit and must be assigned before it is read.
     */
    lateinit var accuracy: BigDecimal
    var spentTime: Long = 0
    var score: BigDecimal? = null
    var revised: Boolean? = null

    val isChecked: Boolean
        get() = checkedAt != null

    val isConfirmed: Boolean
        get() = confirmedAt != null

    val isFinished: Boolean
        get() = finishedAt != null
}

/*
 * Links a workathon to per-homework paper counts, indexed by homework id.
 */
package com.ll100.leaf.account

import com.ll100.leaf.model.BaseModel

class WorkathonStatsRow : BaseModel() {
    lateinit var rowId: String
    lateinit var workathon: Workathon
    var homeworkStats: List<HomeworkPaperCounts> = ArrayList()
    /**
     * Rebuilt on every read; for duplicate homeworkIds the last entry wins.
     */
    val homeworkStatsMapping: Map<Long, HomeworkPaperCounts>
        get() {
            return homeworkStats.associateBy({
                it.homeworkId
            }) { it }
        }
}

/*
 * Tracks finish status for one homework paper; finished stays null until set.
 */
package com.ll100.leaf.account

import com.ll100.leaf.model.BaseModel

class HomeworkPaperProgress : BaseModel() {
    var homeworkPaperId: Long = 0
    var finished: Boolean? = null
}

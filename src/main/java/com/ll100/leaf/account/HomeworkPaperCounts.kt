/*
 * Holds, for one homeworkId, counts of papers that are checked, confirmed and finished. Every
 * count defaults to zero.
 */
package com.ll100.leaf.account

import com.ll100.leaf.model.BaseModel

class HomeworkPaperCounts : BaseModel() {
    var homeworkId: Long = 0
    var checkedHomeworkPapersCount: Int = 0
    var confirmedHomeworkPapersCount: Int = 0
    var finishedHomeworkPapersCount: Int = 0
}

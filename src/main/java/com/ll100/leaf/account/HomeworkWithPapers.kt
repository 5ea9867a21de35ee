/*
 * Pairs a homework, typed as Courseware2, with its papers, whose list starts empty.
 */
package com.ll100.leaf.account

import com.ll100.leaf.model.BaseModel

class HomeworkWithPapers : BaseModel() {
    lateinit var homework: Courseware2
    var homeworkPapers: MutableList<HomeworkPaper> = mutableListOf()
}

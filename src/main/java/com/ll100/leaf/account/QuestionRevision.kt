/*
 * Holds the revision state of one question and converts it to an AnswerSheetItem.
 */
package com.ll100.leaf.account

import com.ll100.leaf.model.AnswerSheetItem
import com.ll100.leaf.model.BaseModel
import com.ll100.leaf.model.RevisionState

class QuestionRevision : BaseModel() {
    var questionId: Long = 0
    lateinit var state: RevisionState

    /**
     * Builds a new item that copies only questionId and state; state must be set first, or the
     * lateinit read throws.
     */
    fun toV2RevisionItem(): AnswerSheetItem {
        val item = AnswerSheetItem()
        item.questionId = questionId
        item.state = state
        return item
    }
}

/*
 * Holds a question's id together with its optional HTML content.
 */
package com.ll100.leaf.model

class QuestionContent: BaseModel() {
    var questionId: Long = 0
    var contentHtml: String? = null
}

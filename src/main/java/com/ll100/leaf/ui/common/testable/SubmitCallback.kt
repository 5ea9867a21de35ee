/*
 * Callback receiving the content values submitted for a question blank.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.ContentElement
import com.ll100.leaf.model.QuestionBlank

interface SubmitCallback {
    fun onItemsSubmitted(block: QuestionBlank, values: List<ContentElement>)
}

/*
 * Makes QuestionPage open for subclassing as an entry stage, adding nothing.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.PaperElement

open class EntryStage(entry: PaperElement) : QuestionPage(entry)

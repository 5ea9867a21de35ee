/*
 * Checks that DefaultPageComposer shows a pending question even when no primary heading comes
 * before it. The test turns each page's entries into question ids and compares that list with the
 * one expected.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.AnswerSheetItem
import com.ll100.leaf.model.ElementType2
import com.ll100.leaf.model.PaperElement
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.model.RevisionState
import org.junit.Assert.assertEquals
import org.junit.Test

class PageComposerTest {
    /**
     * Uses one number for both the element id and the question id, so the ids read back from the
     * pages are the ids passed here.
     */
    private fun question(id: Long) = PaperElement().apply {
        this.id = id
        type = ElementType2.question
        question = Question().apply { this.id = id; type = QuestionType.select }
    }

    /** A pending revision of a question outside any suite, with no primary heading before it, still shows that question. */
    @Test
    fun aPendingQuestionWithoutAHeadingBeforeItIsShown() {
        val pending = AnswerSheetItem().apply { questionId = 2; state = RevisionState.pending }
        val pages = DefaultPageComposer().process(listOf(question(1), question(2)), listOf(pending)).buildPages()
        // Expects only question 2: question 1 has no answer sheet item, and question 2's pending
        // item must still bring it onto a page.
        assertEquals(listOf(2L), pages.flatMap { page -> page.entries.map { it.question?.id } })
    }
}

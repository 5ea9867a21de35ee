/*
 * Groups one or more PaperElement entries into a page built around the first entry's question.
 * That entry supplies the page id, entryId (its column) and the question type. PageFactory.create
 * picks a subclass by question type and falls back to a plain QuestionPage. canMerge and
 * absorbPage let a caller join pages of the same type, placing absorbed entries ahead of this
 * page's own. applyView makes the view touchable only when the SuitePageStore already holds pages
 * for every question's suite.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.PaperElement
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionType
import io.reactivex.Observable

open class QuestionPage : Page {
    val question: Question
    private var questionType: QuestionType
    open var entryId: Int? = null

    constructor(entry: PaperElement) : this(mutableListOf(entry))

    constructor(entries: List<PaperElement>) : super(entries) {
        // first() throws on an empty list, and the !! below throws if the first entry has no
        // question, so a page needs at least one entry that is a question.
        val firstEntry = entries.first()
        this.id = firstEntry.id
        entryId = firstEntry.column

        question = firstEntry.question!!
        questionType = question.type
    }


    override fun accept(visitor: PageVisitor) {
        visitor.visitPage(this)
        // The cast picks the Page overload at compile time, so the visitor is called twice: once
        // with the QuestionPage overload and once with the Page one.
        visitor.visitPage(this as Page)
    }

    open fun absorbPage(page: Page) {
        // Absorbed entries go in at index 0, but id, entryId and question keep the values taken
        // from the original first entry.
        entries.addAll(0, page.entries)
    }

    /**
     * Recomputed on every read. It throws if an entry reports isQuestion but has a null question.
     */
    val questions: List<Question>
        get() = entries.filter { it.isQuestion }.map { it.question!! }

    open fun validateAnswer(context: ValidationContext, view: TestableService): Observable<String> {
        return Observable.just("OK")
    }

    override fun applyView(view: TestableService, suitePageRepo: SuitePageStore) {
        super.applyView(view, suitePageRepo)
        // true only when every question belongs to a suite that already has pages
        val loaded = questions.all { it.suiteId != null && suitePageRepo.suiteId[it.suiteId!!].isNotEmpty() }
        view.setTouchable(loaded)
    }

    open fun canMerge(page: Page): Boolean {
        // Example: two input pages with entryIds 3 and 5 can merge, but if either entryId is null
        // the result is false even when the types match.
        if (page is QuestionPage && questionType == page.questionType && entryId != null && page.entryId != null) {
            return true
        }
        return false
    }

    companion object PageFactory {
        fun create(entry: PaperElement): QuestionPage {
            if (entry.question!!.type === QuestionType.input) {
                return EntryStage(entry)
            } else if (entry.question!!.type === QuestionType.char) {
                return EntryPage(entry)
            } else if (entry.question!!.type === QuestionType.textarea) {
                return FetchQuestionInputs(entry)
            } else if (entry.question!!.type === QuestionType.dialog) {
                return EntryPage2(entry)
            } else if (entry.question!!.type === QuestionType.speech) {
                return TestEntryItem(entry)
            } else if (entry.question!!.type === QuestionType.repeat) {
                return EntryProps(entry)
            } else {
                return QuestionPage(entry)
            }
        }
    }
}

/*
 * Holds the state of a paper being worked on: the page list and page lookups built from paper
 * elements, the session, the mode flags, and user inputs keyed by question input id. rebuildPages
 * runs a DefaultPageComposer over the entries and replaces the pages, evaluator and the three
 * lateinit lookups together, so those lookups must not be read before the first call. Inputs are
 * read back per question or per list of questions, in input order, and inputs with no stored
 * answer are skipped.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import com.ll100.leaf.account2.loader.Loader
import com.ll100.leaf.model.AnswerSheetItem
import com.ll100.leaf.model.Interpretation
import com.ll100.leaf.model.PaperElement
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.SuiteCatalog
import com.ll100.leaf.model.UserInput
import com.ll100.leaf.utils.AudioPlayer

class QuestionPresenter(private val context: Context): ValidationContext {
    val pages = mutableListOf<Page>()
    /**
     * Replaced by the composer's suites on every rebuild.
     */
    var evaluator = SuiteCatalog()

    var player = AudioPlayer()
    val loader = Loader(context)

    lateinit var suitePageRepo: SuitePageStore
    lateinit var questionPageRepo: SuiteQuestionStore
    lateinit var sectionHeadingMapping: Map<Long, HtmlEntryItem?>

    override var session: Interpretation? = null
    var autoAdvance: Boolean = false
    var inputEnabled: Boolean = true
    var pagingEnabled: Boolean = true
    var submitted: Boolean = true
    var filter: InputStatusFilter? = null
    var revisionPendingItems: List<AnswerSheetItem> = mutableListOf()
    var discardFlag: Boolean = false

    /**
     * Keyed by question input id. Both putUserInput and code outside this class write into it.
     */
    override var userInputs: MutableMap<Long, UserInput> = hashMapOf()

    init {
        // starting playback stops the loader, and the loader's callback pauses playback
        player.setOnPlayCallback {
            loader.stop()
        }

        loader.setOnStopCallback {
            player.pause()
        }
    }

    fun rebuildPages(entries: List<PaperElement>, revisionPendingItems: List<AnswerSheetItem>) {
        val composer = DefaultPageComposer()
        // Entries are processed first, and the pages, suites and stores read afterwards all come
        // from that processed state.
        composer.process(entries, revisionPendingItems)

        val pageList = composer.buildPages()

        // Cleared and refilled in place, so anything holding the pages list sees the new pages.
        pages.clear()
        pages.addAll(pageList)

        evaluator = composer.suites
        suitePageRepo = composer.suitePages
        questionPageRepo = composer.questionPages
        sectionHeadingMapping = composer.pageHeadings
    }

    fun putUserInput(userInput: UserInput) {
        // Overwrites any earlier input with the same question input id.
        userInputs[userInput.questionInputId] = userInput
    }

    fun getUserInput(id: Long): UserInput? {
        return userInputs[id]
    }

    override fun getInputsForQuestion(question: Question): List<UserInput> {
        // Follows the order of question.inputs and skips inputs with no stored answer. For
        // example, a question with three inputs and one stored answer yields a single-item list.
        return question.inputs.mapNotNull { userInputs[it.id] }
    }

    override fun getInputsForQuestions(questions: List<Question>): List<UserInput> {
        return questions.flatMap { question ->
            question.inputs.mapNotNull { userInputs[it.id] }
        }
    }

    enum class InputStatusFilter {
        UNCHECKED,
        UNPAID
    }
}

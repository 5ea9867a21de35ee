/*
 * Creates QuestionPresenter instances for a paper. build loads the responses, session, pages and
 * submitted flag. The three variants then set autoAdvance, pagingEnabled and inputEnabled to a
 * fixed mix. Callers pick a variant rather than setting those flags after build.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import com.ll100.leaf.account.UserProfile
import com.ll100.leaf.model.AnswerSheetItem
import com.ll100.leaf.model.Interpretation
import com.ll100.leaf.model.PaperElement
import com.ll100.leaf.model.UserInput
import com.ll100.leaf.utils.update

class MergeResultFactory {
    companion object Builder {
        /**
         * Steps run in a fixed order: user inputs first, then the session is built and stored,
         * then pages are rebuilt from entries and revision items.
         */
        fun build(entries: List<PaperElement>, session: Interpretation?, responses: List<UserInput>?, context: Context, account: UserProfile, revisionItems: List<AnswerSheetItem>): QuestionPresenter {
            return QuestionPresenter(context).apply {
                // A null responses list leaves userInputs untouched. Otherwise each response goes
                // into a new map keyed by questionInputId, through the project's update extension.
                if (responses != null) {
                    userInputs = HashMap<Long, UserInput>().also { map ->
                        responses.forEach { map.update(it.questionInputId, it) }
                    }
                }
                session?.build()
                this.session = session
                rebuildPages(entries, revisionItems)
                // The submitted flag follows the account's student status, not anything in the
                // responses.
                submitted = account.isStudent
            }
        }

        /**
         * Enables all three interaction flags.
         */
        fun buildAll(entries: List<PaperElement>, session: Interpretation?, responses: List<UserInput>?, context: Context, account: UserProfile, revisionItems: List<AnswerSheetItem>): QuestionPresenter {
            return build(entries, session, responses, context, account, revisionItems).also {
                it.autoAdvance = true
                it.pagingEnabled = true
                it.inputEnabled = true
            }
        }

        /**
         * Disables all three flags, giving a read-only presenter.
         */
        fun buildNone(entries: List<PaperElement>, session: Interpretation?, responses: List<UserInput>?, context: Context, account: UserProfile, revisionItems: List<AnswerSheetItem>): QuestionPresenter {
            return build(entries, session, responses, context, account, revisionItems).also {
                it.autoAdvance = false
                it.pagingEnabled = false
                it.inputEnabled = false
            }
        }

        /**
         * Only autoAdvance stays on; paging and input are off.
         */
        fun buildCollected(entries: List<PaperElement>, session: Interpretation?, responses: List<UserInput>?, context: Context, account: UserProfile, revisionItems: List<AnswerSheetItem>): QuestionPresenter {
            return build(entries, session, responses, context, account, revisionItems).also {
                it.autoAdvance = true
                it.pagingEnabled = false
                it.inputEnabled = false
            }
        }
    }
}

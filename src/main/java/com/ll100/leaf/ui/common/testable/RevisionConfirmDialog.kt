/*
 * Shows the outcome of one revision round and lets the student redo it, move to the next questions
 * or finish. onCreate splits items into those of this round, taken from the attempt and filtered
 * by questionIds, and those in the revisionItems list outside this round. Whether any round item
 * is still pending and whether other questions remain together choose the texts and which buttons
 * are visible. Each button hands control back through the startRevision or dismissDialog callback.
 */
package com.ll100.leaf.ui.common.testable

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.ll100.bang_english.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model.AnswerSheetItem
import com.ll100.leaf.model.PaperAttempt
import com.ll100.leaf.model.RevisionState
import kotterknife.bindView

class RevisionConfirmDialog(activity: AccountActivity, private val revision: PaperAttempt?, private val questionIds: List<Long>,
                            val startRevision: (revisionItems: MutableList<AnswerSheetItem>) -> Unit,
                            val dismissDialog: (dialog: RevisionConfirmDialog) -> Unit,
                            val revisionItems: MutableList<AnswerSheetItem>) : AlertDialog(activity) {
    val titileTextView: TextView by bindView(R.id.revision_dialog_title)
    val nextButton: Button by bindView(R.id.revision_dialog_next_button)
    val redoButton: Button by bindView(R.id.revision_dialog_complete_button)
    val finishButton: Button by bindView(R.id.revision_dialog_finish_button)
    val primaryMessage: TextView by bindView(R.id.revision_dialog_primary_message)
    val secondaryMessage: TextView by bindView(R.id.revision_dialog_secondary_message)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_revision_confirm)
        // Back presses and outside taps cannot close the dialog, so the user has to leave through
        // one of the buttons.
        setCancelable(false)

        // Items of this round; those still pending have to be redone
        val currentItems = revision!!.revisionItems.filter { it.questionId in questionIds }
        val redoItems = currentItems.filter { it.state == RevisionState.pending }
        // Revision items not covered by this round
        val leftQuestions = revisionItems.filter { it.questionId !in currentItems.map { it.questionId } }

        // Example: questionIds [1, 2], item 2 still pending, and revisionItems holding questions
        // 1, 2 and 3 give leftQuestions [3]. In that case redo and next are shown and finish is
        // hidden.
        if (redoItems.isNotEmpty()) {
            titileTextView.text = "订正答题错误"
            primaryMessage.apply { text = "订正答题错误"}
            secondaryMessage.apply { text = "可以重新答题或者稍后重做" }

            if (leftQuestions.isNotEmpty()) {
                redoButton.visibility = View.VISIBLE
                nextButton.visibility = View.VISIBLE
                finishButton.visibility = View.GONE
            } else {
                redoButton.visibility = View.VISIBLE
                nextButton.visibility = View.GONE
                finishButton.visibility = View.VISIBLE
            }
        } else {
            titileTextView.text = "订正答题正确"
            primaryMessage.apply { text = "订正答题正确" }
            if (leftQuestions.isNotEmpty()) {
                secondaryMessage.apply { text = "可以继续订正下一题" }
                redoButton.visibility = View.GONE
                nextButton.visibility = View.VISIBLE
                finishButton.visibility = View.GONE
            } else {
                // Everything is correct and nothing is left, so only the title, the primary
                // message and finish remain.
                secondaryMessage.visibility = View.GONE
                redoButton.visibility = View.GONE
                nextButton.visibility = View.GONE
                finishButton.visibility = View.VISIBLE
            }
        }

        nextButton.setOnClickListener {
            // Mutates the caller's list in place, dropping this round's questions so startRevision
            // receives only the remaining ones. Redo passes the list unchanged.
            revisionItems.removeAll { it.questionId in currentItems.map { it.questionId }}
            startRevision(revisionItems)
        }
        finishButton.setOnClickListener {
            // The dialog passes itself so the caller can dismiss it.
            dismissDialog(this)
        }

        redoButton.setOnClickListener {
            startRevision(revisionItems)
        }
    }
}

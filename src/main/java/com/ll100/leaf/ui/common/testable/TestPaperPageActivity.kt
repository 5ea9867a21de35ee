/*
 * Shows a Paper taken from the bucket as answer pages and builds the QuestionPresenter that
 * controls input. createPresenter chooses a MergeResultFactory build based on testing mode, the
 * preview fragment and any revision items. Outside testing it then adjusts input from the homework
 * extras. It reads answerSheet, which stays null until onInitViews has loaded it. onActivityResult
 * passes a finished answer sheet and the spent time back to the caller, then closes.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Intent
import com.ll100.leaf.model.AnswerSheetItem
import com.ll100.leaf.model.CoursewareSelection
import com.ll100.leaf.model.Paper
import com.ll100.leaf.model.PaperAttempt
import com.ll100.leaf.model.PaperElement
import com.ll100.leaf.ui.student_homework.TestPaperActivity
import com.ll100.leaf.account.Courseware2
import timber.log.Timber
import java.util.ArrayList

class TestPaperPageActivity : HomeworkAnswerActivity() {
    lateinit var testPaper: Paper
    private var answerSheet: PaperAttempt? = null

    override fun onInitViews() {
        testPaper = bucket.get<Paper>("testPaper")!!
        // The nullable cast yields null when the intent has no answerSheet extra, and the code
        // below reads every use of it through ?.
        answerSheet = intent.getSerializableExtra("answerSheet") as PaperAttempt?

        Timber.d("TestPaper: %s", testPaper.id)
        initPageViewList(testPaper.entries)
        setToolbarTitle(testPaper.name)
    }

    override fun createPresenter(entries: List<PaperElement>, revisionItems: List<AnswerSheetItem>) {
        super.createPresenter(entries, revisionItems)
        var pagePresenter: QuestionPresenter
        if (testing) {
            // In testing mode, when there is no preview fragment class and no revision items, a
            // reminder is shown and the collected build is used. Any other testing case uses
            // buildNone.
            if (previewFragmentClass == null && revisionItems.isEmpty()) {
                setRemindString("当前为预览模式, 无法答题.")
                pagePresenter = MergeResultFactory.buildCollected(entries, null, null, this, requireAccount(), revisionItems)
            } else {
                pagePresenter = MergeResultFactory.buildNone(entries, null, null, this, requireAccount(), revisionItems)
            }
        } else {
            // The interpretation and userInputs are both passed as null when no answer sheet was
            // supplied.
            pagePresenter = MergeResultFactory.buildAll(entries, answerSheet?.interpretation, answerSheet?.userInputs, this, requireAccount(), revisionItems)
        }

        presenter = pagePresenter

        // The two extras are checked independently. If both are present, the Courseware2 rules run
        // second, and their inputEnabled, filter and discardFlag settings overwrite the first
        // ones.
        if (!testing) {
            val homework = intent.getSerializableExtra("homework") as CoursewareSelection?
            if (homework != null) {
                applyHomeworkStatus(homework)
            }

            val homework3 = intent.getSerializableExtra("homework3") as Courseware2?
            if (homework3 != null) {
                applyHomeworkStatus(homework3)
            }
        }

        // Assigned last, after the homework rules, and it defaults to an empty list when there is
        // no answer sheet.
        presenter.revisionPendingItems = answerSheet?.revisionItems ?: ArrayList<AnswerSheetItem>()
    }

    fun applyHomeworkStatus(homework: CoursewareSelection) {
        // Example: a teacher account passes even when allowDisplayCorrect is false. A student with
        // allowDisplayCorrect false falls to the else branch, where input is disabled and the
        // filter is set to UNCHECKED.
        if (homework.allowDisplayCorrect || requireAccount().isTeacher) {
            if (answerSheet?.interpretation != null) {
                presenter.inputEnabled = true
            } else {
                presenter.inputEnabled = false
                // Correct answers may be shown but nothing has been interpreted yet, so input
                // stays off and the presenter filters with UNPAID.
                presenter.filter = QuestionPresenter.InputStatusFilter.UNPAID
                val account = requireAccount()
                if (account.isStudent) {
                    // Set only for student accounts, so other accounts keep the presenter's
                    // existing discardFlag. subscribed receives null when the schoolbook or its
                    // subject is missing.
                    presenter.discardFlag = account.subscribed(schoolbook?.subject?.ticketCode)
                }
            }
        } else {
            presenter.inputEnabled = false
            presenter.filter = QuestionPresenter.InputStatusFilter.UNCHECKED
        }
    }

    /**
     * Same rules as the CoursewareSelection overload, for the Courseware2 model.
     */
    fun applyHomeworkStatus(homework: Courseware2) {
        if (homework.allowDisplayCorrect || requireAccount().isTeacher) {
            if (answerSheet?.interpretation != null) {
                presenter.inputEnabled = true
            } else {
                presenter.inputEnabled = false
                presenter.filter = QuestionPresenter.InputStatusFilter.UNPAID
                val account = requireAccount()
                if (account.isStudent) {
                    presenter.discardFlag = account.subscribed(schoolbook?.subject?.ticketCode)
                }
            }
        } else {
            presenter.inputEnabled = false
            presenter.filter = QuestionPresenter.InputStatusFilter.UNCHECKED
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any result carrying TestPaperActivity's code is relayed whatever the requestCode. The !!
        // calls throw if that result lacks data or extras.
        if (resultCode == TestPaperActivity.getCode()) {
            val answerSheet = data!!.extras!!.getSerializable("answerSheet") as PaperAttempt
            val spentTime = data.extras!!.getLong("spentTime")
            val intent = Intent()
            intent.putExtra("answerSheet", answerSheet)
            intent.putExtra("spentTime", spentTime)
            setResult(TestPaperActivity.getCode(), intent)
            finish()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
}

/*
 * Shows the answer-sheet grid for one homework test paper and, once answers are graded, lets the
 * student start a redo or strengthen exam. newInstance packs the paper, homework, workathon and
 * the optional answer sheet and homework paper into the arguments. loadTestPaper reads them back,
 * fetches the schoolbook, and then picks the adapter and mode from three things: whether an answer
 * sheet exists, the workathon stage and whether the paper is confirmed. The floating menu buttons
 * go through requireSubscription before reaching startRedoExam or startStrengthenExam. Both of
 * those create a new exam from the answer sheet id and open ExamPageActivity with the schoolbook
 * fetched earlier.
 */
package com.ll100.leaf.ui.student_homework

import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.annotation.VersionTag
import com.github.clans.fab.FloatingActionButton
import com.ll100.bang_english.R
import com.ll100.leaf.client.SchoolbookRequest
import com.ll100.leaf.client.RedoExamRequest
import com.ll100.leaf.client.StrengthenExamsRequest
import com.ll100.leaf.d.reminder.AccountReminderDialog
import com.ll100.leaf.account.Courseware2
import com.ll100.leaf.account.HomeworkPaper
import com.ll100.leaf.account.PaperSummary
import com.ll100.leaf.account.Schoolbook
import com.ll100.leaf.account.Workathon
import com.ll100.leaf.model.Paper
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.testable.AnswerSheetEntryBuilder
import com.ll100.leaf.ui.common.testable.ExamPageActivity
import com.ll100.leaf.ui.common.testable.LegacyStatisticsViewFactory
import com.ll100.leaf.ui.common.testable.StatisticsViewFactory
import com.ll100.leaf.ui.common.testable.TestableExamFragment
import com.ll100.leaf.ui.common.testable.TestableMode
import com.ll100.leaf.ui.common.widget.FloatingDraggableActionMenu
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.intentFor

@VersionTag(R.layout.fragment_homework_testpaper_detail)
class HomeworkTestPaperDetailFragment : BaseFragment() {
    lateinit var testPaper: Paper
    /**
     * Set only in loadTestPaper; in this class it is read only for its ticketCode in
     * requireSubscription.
     */
    lateinit var testPaper3: com.ll100.leaf.account.TestPaper
    lateinit var workathon3: Workathon
    /**
     * Null when no answer sheet was passed in. The menu that leads to the !! reads in the start
     * methods is only set up when this is non-null.
     */
    var answerSheet: PaperSummary? = null
        private set
    var homeworkPaper: HomeworkPaper? = null
        private set
    /**
     * Assigned by the owner and invoked with the question id of the item tapped in the grid;
     * nothing happens if it is left null.
     */
    var onItemSelected: ((questionId: Long) -> Unit)? = null
    lateinit var homework3: Courseware2

    /**
     * Taken from homework3 and used only for its id in the schoolbook request.
     */
    lateinit var schoolbook3: Schoolbook
    /**
     * Assigned only when the schoolbook request succeeds; the start methods read it, so they rely
     * on that request having finished first.
     */
    lateinit var schoolbook: Textbook

    val floatingDraggableActionMenu: FloatingDraggableActionMenu by bindView(R.id.floating_action_button_menu)

    val testPaperRedoButton: FloatingActionButton by bindView(R.id.testPaper_redo_button)

    val testPaperStrengthButton: FloatingActionButton by bindView(R.id.testPaper_strength_button)

    val recyclerView: RecyclerView by bindView(R.id.recycler)

    /**
     * Called only from the graded branch of loadTestPaper, when at least one collected answer
     * input exists; otherwise the menu keeps its layout visibility.
     */
    private fun setupFloatingMenu() {
        floatingDraggableActionMenu.setClosedOnTouchOutside(true)
        floatingDraggableActionMenu.visibility = View.VISIBLE
        testPaperRedoButton.setImageDrawable(ContextCompat.getDrawable(baseActivity, R.drawable.menu_icon_repeat))
        testPaperStrengthButton.setImageDrawable(ContextCompat.getDrawable(baseActivity, R.drawable.menu_icon_strengthen))

        // Both buttons wrap their action in requireSubscription, so the subscription check runs on
        // every tap.
        testPaperRedoButton.setOnClickListener {
            this@HomeworkTestPaperDetailFragment.requireSubscription { startRedoExam () }
        }

        testPaperStrengthButton.setOnClickListener {
            this@HomeworkTestPaperDetailFragment.requireSubscription { startStrengthenExam () }
        }
    }

    override fun loadTestPaper() {
        // The required keys use hard casts and throw if missing; answerSheet and homeworkPaper use
        // safe casts and become null when absent.
        testPaper = arguments!!.getSerializable("testPaper") as Paper
        testPaper3 = arguments!!.getSerializable("testPaper3") as com.ll100.leaf.account.TestPaper
        answerSheet = arguments!!.getSerializable("answerSheet") as? PaperSummary
        homeworkPaper = arguments!!.getSerializable("homeworkPaper3") as? HomeworkPaper
        workathon3 = arguments!!.getSerializable("workathon3") as Workathon
        homework3 = arguments!!.getSerializable("homework") as Courseware2
        schoolbook3 = homework3.schoolbook

        // The doFinally below dismisses this progress dialog on both success and error.
        baseActivity.showProgress("载入中，请稍后...")
        baseActivity.request(SchoolbookRequest().apply {
            prepare()
            withSchoolbook(schoolbook3.id)
        })
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    baseActivity.dismissDialog()
                }
                .subscribe({ schoolbook ->
                    this.schoolbook = schoolbook
                    // Entries are processed first and then turned into page items; all three
                    // adapter choices below share this same list.
                    val builder = AnswerSheetEntryBuilder(true)
                    builder.process(testPaper.entries)
                    val viewItems = builder.buildPages()

                    // Example: stage "exam" with homeworkPaper null gives isConfirmed != true, so
                    // taps only show the wait message. Any other stage, or a confirmed paper,
                    // takes the graded branch.
                    if (answerSheet != null) {
                        // The != true test treats a missing homeworkPaper the same as an
                        // unconfirmed one.
                        if (workathon3.stage == "exam" && homeworkPaper?.isConfirmed != true) {
                            recyclerView.adapter = StatisticsViewFactory(viewItems, { exam ->
                                baseActivity.showMessage("请等待老师批阅，批阅后才能查看")
                            }, testPaper.partitions, TestableMode.PENDING)
                        } else {
                            val acceptedAnswserInputs = answerSheet?.answerInputs?.filter { it.collected }
                            // The redo/strengthen menu is only offered when some answers were collected
                            if (acceptedAnswserInputs != null && acceptedAnswserInputs.isNotEmpty()) {
                                setupFloatingMenu()
                            }
                            // FINISHED mode gets mutable copies of the sheet's revision items and
                            // answer inputs, so the adapter does not share the sheet's own lists.
                            recyclerView.adapter = LegacyStatisticsViewFactory(viewItems, { exam ->
                                onItemSelected?.invoke(exam)
                            }, testPaper.partitions, TestableMode.FINISHED, answerSheet!!.revisionItems.toMutableList(), answerSheet!!.answerInputs.toMutableList())
                        }
                    } else {
                        // With no answer sheet the grid stays in PENDING mode, but item taps still
                        // reach onItemSelected.
                        recyclerView.adapter = StatisticsViewFactory(viewItems, { exam ->
                            onItemSelected?.invoke(exam)
                        }, testPaper.partitions, TestableMode.PENDING)
                    }

                    // The layout manager is set on every successful load, after whichever adapter
                    // was chosen.
                    recyclerView.layoutManager = LinearLayoutManager(activity)
                }, {
                    // Only the error is reported here; the progress dialog is closed by doFinally.
                    baseActivity.showError(it)
                })
    }

    /**
     * Redoing wrong answers is refused until the homework allows showing correct answers; the stop
     * is announced by a message and no request is sent.
     */
    fun startRedoExam() {
        if (!homework3.allowDisplayCorrect) {
            baseActivity.showMessage("老师尚未批改作业, 无法重做错题")
            return
        }

        baseActivity.showProgress("正在创建新试卷...")
        baseActivity.request(RedoExamRequest().apply {
            prepare()
            // Relies on answerSheet being non-null, which holds on the menu path described at
            // setupFloatingMenu.
            withAnswerSheetId(answerSheet!!.id)
        }).observeOn(AndroidSchedulers.mainThread()).subscribe({ exam ->
            val activity: Activity = baseActivity
            val bundle = Bundle()
            // Null values are skipped because bundleOf needs non-null entries; schoolbook is
            // lateinit, so reading it before the schoolbook request succeeds would throw rather
            // than give null.
            arrayOf<Pair<String, Any?>>(
                "schoolbook" to schoolbook,
                "testing" to true,
                "exam" to exam,
                "previewType" to "Exam",
                "previewFragmentClass" to TestableExamFragment::class.java
            ).forEach { pair ->
                if (pair.second != null) {
                    bundle.putAll(bundleOf(pair.first to pair.second!!))
                }
            }
            // Boolean extra passed to ExamPageActivity alongside the bottom slide-in animation
            // used below.
            bundle.putBoolean("intentInBottomOutBottom", true)
            activity.startActivity(activity.intentFor<ExamPageActivity>().putExtras(bundle))
            activity.overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)
            // The progress dialog is closed here at the end of the success path; the error path
            // only shows the error.
            baseActivity.dismissDialog()
        }, {
            baseActivity.showError(it)
        })
    }

    /**
     * Unlike startRedoExam, this skips the allowDisplayCorrect check, sets up its request with
     * initEndpoint, and puts no previewType in the bundle.
     */
    fun startStrengthenExam() {
        baseActivity.showProgress("正在创建新试卷...")
        baseActivity.request(StrengthenExamsRequest().apply {
            initEndpoint()
            withAnswerSheetId(answerSheet!!.id)
        }).observeOn(AndroidSchedulers.mainThread()).subscribe({ exam ->
            val activity: Activity = baseActivity
            val bundle = Bundle()
            // Same null-skipping bundle build as in startRedoExam, with the same lateinit
            // schoolbook read.
            arrayOf<Pair<String, Any?>>(
                "schoolbook" to schoolbook,
                "testing" to true,
                "exam" to exam,
                "previewFragmentClass" to TestableExamFragment::class.java
            ).forEach { pair ->
                if (pair.second != null) {
                    bundle.putAll(bundleOf(pair.first to pair.second!!))
                }
            }
            bundle.putBoolean("intentInBottomOutBottom", true)
            activity.startActivity(activity.intentFor<ExamPageActivity>().putExtras(bundle))
            activity.overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)
            baseActivity.dismissDialog()
        }, {
            baseActivity.showError(it)
        })
    }

    companion object {
        /**
         * The answer sheet and homework paper may be null, so they go through putSerializable
         * rather than bundleOf. The other four values are non-null parameters.
         */
        fun newInstance(
                answerSheet: PaperSummary?,
                testPaper: Paper,
                homework: Courseware2,
                testPaper3: com.ll100.leaf.account.TestPaper,
                workathon3: Workathon,
                homeworkPaper: HomeworkPaper?): HomeworkTestPaperDetailFragment {
            val fragment = HomeworkTestPaperDetailFragment()
            fragment.arguments = bundleOf(
                "testPaper" to testPaper,
                "homework" to homework,
                "testPaper3" to testPaper3,
                "workathon3" to workathon3
            ).apply {
                // A null here is stored under its key, and the safe casts in loadTestPaper read it
                // back as null.
                putSerializable("answerSheet", answerSheet)
                putSerializable("homeworkPaper3", homeworkPaper)
            }
            return fragment
        }
    }

    /**
     * Opens the floating menu, then passes the action to the account's subscription check for this
     * paper's ticket code. Both of the other two callbacks show the same reminder dialog instead
     * of running the action.
     */
    fun requireSubscription(action: () -> Unit) {
        floatingDraggableActionMenu.setOpen(true)
        val account = baseActivity.requireAccount()
        val ticketCode = testPaper3.ticketCode
        account.subscriptionJudge(ticketCode, action, {
            AccountReminderDialog(baseActivity, baseActivity.preferences, account, ticketCode).show()
        }, {
            AccountReminderDialog(baseActivity, baseActivity.preferences, account, ticketCode).show()
        })
    }
}

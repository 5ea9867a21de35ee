/*
 * Shows one homework test paper and moves the student from starting it to seeing the graded
 * result. onRefresh loads the homework paper and test paper info together, then the paper itself.
 * If the homework is already answered, it also loads the submitted summary and the attempt, and
 * then renders either the start state or the answer-sheet state. The start button fetches a
 * summary and the schoolbook, then opens TestPaperPageActivity for a result. onActivityResult
 * reloads the attempt, marks the homework answered and re-renders. The nullable fields are filled
 * by these requests, so the render methods must only run after them.
 */
package com.ll100.leaf.ui.student_homework

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import kotterknife.bindView
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_english.R
import com.ll100.leaf.client.HomeworkPaperAnswerSheet
import com.ll100.leaf.client.LeafException
import com.ll100.leaf.client.SchoolbookRequest
import com.ll100.leaf.client.TestPaperDetail
import com.ll100.leaf.model.Paper
import com.ll100.leaf.model.PaperAttempt
import com.ll100.leaf.model.RevisionState
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.ui.common.testable.AnswerSheetStatusView
import com.ll100.leaf.ui.common.testable.HomeworkRevisedView
import com.ll100.leaf.ui.common.testable.RevisionPageActivity
import com.ll100.leaf.ui.common.testable.TestPaperPageActivity
import com.ll100.leaf.ui.common.testable.TestablePreviewFragment
import com.ll100.leaf.utils.EventBusRegistrar
import com.ll100.leaf.api.request.StartAnswerSheetRequest
import com.ll100.leaf.api.request.StudentSubmittedAnswerSheetsRequest
import com.ll100.leaf.api.request.TestPaperInfoRequest
import com.ll100.leaf.account.HomeworkPaperHolder
import com.ll100.leaf.account.PaperSummary
import com.ll100.leaf.account.TestPaper
import com.ll100.leaf.account.TestPaperDetail as TestPaperInfo
import app.annotation.VersionTag
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import java.io.Serializable
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

@VersionTag(R.layout.activity_homework_answer_sheet)
class TestPaperActivity : HomeworkBaseActivity(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Assigned in onRefresh from the loaded test paper info; reading it before the first refresh
     * succeeds throws UninitializedPropertyAccessException.
     */
    lateinit var testPaper: TestPaper
    /**
     * Assigned only when loadAnswerSheet's zip succeeds.
     */
    lateinit var schoolbook: Textbook

    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.homework_test_paper_swipe)

    val stateView: AnswerSheetStatusView by bindView(R.id.homework_test_paper_state)

    val revisionView: HomeworkRevisedView by bindView(R.id.homework_test_paper_revision)

    val viewPager: ViewPager by bindView(R.id.homework_test_paper_viewpaper)

    val tabLayout: TabLayout by bindView(R.id.homework_test_paper_tab)

    val headerView: HomeworkTestPaperHeader by bindView(R.id.homework_test_paper_header_view)
    /**
     * These stay null until the refresh and answer-sheet requests fill them; the render methods
     * dereference them with !!, so they depend on that loading order.
     */
    var paper: Paper? = null
    var paperSummary: PaperSummary? = null
    var paperAttempt: PaperAttempt? = null
    var testPaperDetail: TestPaperInfo? = null
    var detailDialog: HomeworkDetailDialog? = null
    /**
     * Records whether the homework counts as answered; onRefresh uses it to choose between loading
     * summary plus attempt and rendering the start state.
     */
    val answerState by lazy { HomeworkAnswerState(helper) }

    /**
     * The extras map is built once, when the fragment is created, and captured by the click
     * lambda. A click therefore launches with the attempt and summary values from the last render,
     * not with later field values.
     */
    private fun createDetailFragment(): HomeworkTestPaperDetailFragment {
        // paper must already be loaded by onRefresh, or the !! throws.
        val tab3 = HomeworkTestPaperDetailFragment.newInstance(paperSummary, paper!!, homework, testPaper, workathon, homeworkPaper)
        val extras = HashMap<String, Any?>()
        // With an attempt, the page opens on the submitted sheet and its interpretation; without
        // one it is flagged as testing.
        if (paperAttempt != null) {
            extras["answerSheet"] = paperAttempt
            extras["interpretation"] = paperAttempt!!.interpretation
            extras["homeworkPaper"] = homeworkPaper
        } else {
            extras["testing"] = true
        }

        extras["homework3"] = homework
        tab3.onItemSelected = { studentEntryId: Long ->
            val tab2 = bucketManager.createBucket()
            tab2.put("testPaper", paper!!)
            startActivity<TestPaperPageActivity>(
                    *extras.toList().toTypedArray(),
                    *tab2.bucketPairs,
                    "ticketCode" to testPaper.ticketCode,
                    "entryId" to studentEntryId
            )
        }
        return tab3
    }

    private fun renderAnswerSheet() {
        // An exam that is not yet confirmed only shows the status text, hiding the result and
        // revision views. Every other case shows results and needs both paperSummary and
        // paperAttempt to be non-null.
        if (workathon.stage == "exam" && !homeworkPaper!!.isConfirmed) {
            headerView.statusTextView.visibility = View.VISIBLE
            headerView.resultLinearLayout.visibility = View.GONE
            revisionView.visibility = View.GONE
        } else {
            headerView.showResult(paperSummary!!, testPaper)

            // Both lists keep only pending items. The summary's list decides whether the revision
            // view shows, but the view receives all summary items. Only the attempt's pending
            // items are passed to RevisionPageActivity.
            val collection = paperSummary!!.revisionItems.filter { it.state == RevisionState.pending }
            val revisionItems = paperAttempt!!.revisionItems.filter { it.state == RevisionState.pending }
            if (collection.isNotEmpty()) {
                revisionView.visibility = View.VISIBLE
                revisionView.setRevisionItems(paperSummary!!.revisionItems)
                revisionView.startReviseTextView.setOnClickListener {
                    val bucketAndPosition = bucketManager.createBucket()
                    bucketAndPosition.put("testPaper", paper!!)
                    bucketAndPosition.put("homeworkPaper", homeworkPaper!!)

                    startActivity<RevisionPageActivity>(
                            "testing" to true,
                            *bucketAndPosition.bucketPairs,
                            "revisionItems" to (revisionItems as Serializable)
                    )
                }
            } else {
                revisionView.visibility = View.GONE
            }
        }
        headerView.showFinishedAndSpent(homeworkPaper)

        val pager = createDetailFragment()
        val adapter = TestPaperPagerAdapter(linkedMapOf("作业详情" to pager), supportFragmentManager)

        // Setting a new adapter resets the pager, so the previous page index is saved and restored
        // around the swap.
        val itemPosition = viewPager.currentItem
        viewPager.adapter = adapter
        tabLayout.setupWithViewPager(viewPager)
        viewPager.setCurrentItem(itemPosition)
        // setTabsVisibility receives the page count; with the single detail page the tab strip
        // stays hidden.
        setTabsVisibility(adapter.count)

        // The state view is the one onActivityResult shows while grading is in progress; it is
        // hidden again once the summary reports processed.
        if (paperSummary!!.isProcessed) {
            stateView.visibility = View.GONE
        }

        headerView.startButton.visibility = View.GONE
    }

    /**
     * Re-enables the start button that onReady and loadAnswerSheet disable, and wires it to start
     * the answer sheet.
     */
    private fun renderStartState() {
        headerView.showFinishedAndSpent(null)
        headerView.startButton.isEnabled = true
        headerView.startButton.setOnClickListener { loadAnswerSheet() }

        val fragment = createDetailFragment()
        val adapter = TestPaperPagerAdapter(linkedMapOf("作业详情" to fragment), supportFragmentManager);

        val itemPosition = viewPager.currentItem
        viewPager.adapter = adapter
        tabLayout.setupWithViewPager(viewPager)
        viewPager.setCurrentItem(itemPosition)
        setTabsVisibility(adapter.count)
    }

    private fun answerSheetRequest(): Observable<PaperSummary> {
        return request(StartAnswerSheetRequest().apply {
            initEndpoint()
            setHomeworkId(homework.id)
        })
    }

    /**
     * SwipeRefreshLayout does not call its listener when isRefreshing is set from code, so
     * onRefresh is called explicitly. Posting delays both calls until the layout's queued work has
     * run.
     */
    private fun refreshPage() {
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    /**
     * Reads homeworkPaper when called, so callers must set homeworkPaper first, as
     * onActivityResult's flatMap does.
     */
    private fun attemptRequest(): Observable<PaperAttempt> {
        return request(HomeworkPaperAnswerSheet().apply {
            withEndpoint()
            withHomeworkPaperId(homeworkPaper?.id)
        })
    }

    private fun studentSubmittedRequest(): Observable<PaperSummary> {
        return request(StudentSubmittedAnswerSheetsRequest().apply {
            initEndpoint()
            setHomeworkId(homework.id)
        })
    }

    private fun testPaperRequest(): Observable<Paper> {
        return request(TestPaperDetail().apply {
            initEndpoint()
            // testPaperDetail is set in onRefresh's first zip, which runs before this request is
            // built.
            setTestPaperId(testPaperDetail?.testPaper!!.id)
            setPartition(homework.testPaperPartitionId)
        })
    }

    private fun testPaperInfoRequest(): Observable<TestPaperInfo> {
        return request(TestPaperInfoRequest().apply {
            initEndpoint()
            setToken(homework.coursewareToken)
        })
    }

    /**
     * The activity finishes and the helper's finishHomework runs only inside the evaluator's
     * callback, after evaluation of the loaded test paper and summary.
     */
    private fun finishWithResult() {
        val handler = SpeakableQuestionEvaluator(this@TestPaperActivity)
        handler.evaluate(homework, testPaperDetail!!.testPaper, paperSummary!!, account) {
            this@TestPaperActivity.finish()
            helper.finishHomework()
        }
    }

    /**
     * The button stays disabled while both requests run; doFinally re-enables it on success, error
     * or disposal.
     */
    private fun loadAnswerSheet() {
        headerView.startButton.isEnabled = false
        showProgress("加载中，请稍后....")

        // zip emits only after both requests succeed, storing the new summary and schoolbook; an
        // error from either goes straight to the error callback.
        Observable.zip(answerSheetRequest(), schoolbookRequest(), BiFunction { answerSheet: PaperSummary, schoolbook2: Textbook ->
            paperSummary = answerSheet
            schoolbook = schoolbook2
            "OK"
        })
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { headerView.startButton.isEnabled = true }
                .subscribe({
                    dismissDialog()
                    mixpanelTracker.track("学生开始作业练习", testPaper)

                    val bucketAndPosition = bucketManager.createBucket()
                    bucketAndPosition.put("testPaper", paper!!)
                    bucketAndPosition.put("testPaper3", testPaper)

                    // The started page returns through onActivityResult. paperAttempt may still be
                    // null here on a first start.
                    startActivityForResult<TestPaperPageActivity>(0,
                            "homework3" to homework,
                            "schoolbook" to schoolbook,
                            "answerSheet3" to paperSummary,
                            "answerSheet" to paperAttempt,
                            "workathon3" to workathon,
                            "testing" to true,
                            "ticketCode" to testPaper.ticketCode,
                            "previewFragmentClass" to TestablePreviewFragment::class.java,
                            *bucketAndPosition.bucketPairs
                    )
                }, {
                    dismissDialog()
                    showError(it)
                })
    }

    fun schoolbookRequest(): Observable<Textbook> {
        return request(SchoolbookRequest().apply {
            prepare()
            withSchoolbook(homework.schoolbook.id)
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the companion resultCode (2) is handled and requestCode is not checked; such a
        // result must carry an "answerSheet3" summary or the !! casts throw.
        if (resultCode != TestPaperActivity.resultCode) {
            return
        }
        paperSummary = data!!.extras!!.getSerializable("answerSheet3") as PaperSummary
        showProgress("处理中，请稍后....")
        // The homework paper is reloaded first because attemptRequest reads homeworkPaper's id.
        requestHomeworkPapers().flatMap { homeworkPaperBox: HomeworkPaperHolder ->
            homeworkPaper = homeworkPaperBox.homeworkPaper
            attemptRequest()
        }.observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate { dismissDialog() }
                .subscribe({ attempt: PaperAttempt ->
                    paperAttempt = attempt
                    // Marking the homework answered makes later refreshes load the summary and
                    // attempt and render the answer sheet instead of the start state.
                    answerState.markAnswered()

                    renderAnswerSheet()
                    // While grading is still in progress, the status view and a progress dialog
                    // are shown and the summary is checked once more after 5000 ms. If it is still
                    // processing, the user is told to pull to refresh; otherwise the page
                    // refreshes.
                    if (paperSummary!!.isProcessing) {
                        stateView.visibility = View.VISIBLE
                        showProgress("正在批改试卷, 请稍后")
                        // Check once more after a delay while the paper is still being graded
                        Handler().postDelayed({
                            studentSubmittedRequest().subscribe({
                                dismissDialog()
                                paperSummary = it
                                if (paperSummary!!.isProcessing) {
                                    showError(LeafException("尚未批改试卷, 请稍后手动下拉刷新"))
                                } else {
                                    refreshPage()
                                }
                            }, {
                                showError(it)
                            })
                        }, 5000L)
                    } else if (!(workathon.stage == "exam" && !homeworkPaper!!.isConfirmed)) {
                        finishWithResult()
                    }
                }, {
                    showError(it)
                })
    }

    /**
     * Pairs with the EventBus registration made in onReady.
     */
    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Replaces the summary with the posted one and re-renders; renderAnswerSheet still relies on
     * paper, homeworkPaper and paperAttempt left by earlier loads.
     */
    @Subscribe
    @Suppress("unused")
    fun onEventMainThread(answerSheet: PaperSummary) {
        this.paperSummary = answerSheet
        renderAnswerSheet()
    }

    /**
     * Step one loads the homework paper and test paper info in parallel and sets testPaperDetail,
     * testPaper and homeworkPaper. Step two fetches the paper using that info. Step three loads
     * summary and attempt only when answered. The "OK" strings only carry completion down the
     * chain.
     */
    override fun onRefresh() {
        Observable.zip(requestHomeworkPapers(), testPaperInfoRequest(), BiFunction { homeworkPaperBox: HomeworkPaperHolder, testPaperInfo: TestPaperInfo ->
            this@TestPaperActivity.testPaperDetail = testPaperInfo
            this@TestPaperActivity.testPaper = testPaperInfo.testPaper
            this@TestPaperActivity.homeworkPaper = homeworkPaperBox.homeworkPaper
            "OK"
        }).flatMap {
            testPaperRequest()
        }.flatMap { loadedPaper: Paper ->
            this@TestPaperActivity.paper = loadedPaper
            if (answerState.isAnswered()) {
                Observable.zip(
                        studentSubmittedRequest(),
                        attemptRequest(),
                        BiFunction { paper: PaperSummary, attempt: PaperAttempt ->
                            this@TestPaperActivity.paperSummary = paper
                            this@TestPaperActivity.paperAttempt = attempt
                            "OK"
                        })
            } else {
                Observable.just("OK")
            }
        }.observeOn(AndroidSchedulers.mainThread())
                .doFinally { swipeRefreshLayout.isRefreshing = false }
                .subscribe({
                    headerView.showHomeworkInfo(workathon, homework)
                    headerView.detailShowTextView.setOnClickListener {
                        // The dialog is built on each tap, so it shows the fields as they are at
                        // that moment.
                        this@TestPaperActivity.detailDialog = HomeworkDetailDialog(this@TestPaperActivity, workathon, homework, homeworkPaper, paper, testPaper.code)
                        this@TestPaperActivity.detailDialog!!.show()
                    }

                    if (answerState.isAnswered()) {
                        renderAnswerSheet()
                    } else {
                        renderStartState()
                    }
                }, {
                    showError(it)
                })
    }

    override fun onReady(savedInstanceState: Bundle?) {
        super.onReady(savedInstanceState)

        setToolbarTitle("试卷练习")
        EventBusRegistrar.registerIfNeeded(this)
        intent.getLongExtra("workathonerId", 0L)

        // Kept disabled until renderStartState enables it, so it cannot be pressed before paper
        // and testPaper are loaded.
        headerView.startButton.isEnabled = false
        refreshPage()
        swipeRefreshLayout.setOnRefreshListener(this)
    }

    /**
     * The argument is a page count, despite the name; zero or one page hides the tabs.
     */
    fun setTabsVisibility(position: Int) {
        if (position <= 1) {
            tabLayout.visibility = View.GONE
        } else {
            tabLayout.visibility = View.VISIBLE
        }
    }

    companion object {

        @Suppress("unused")
        fun getCode(): Int {
            return resultCode
        }

        /**
         * The only result code onActivityResult accepts; getCode exposes the same value.
         */
        private var resultCode: Int = 2

    }

    /**
     * Page order follows the map's key iteration order, which the callers keep by using
     * linkedMapOf. getItem maps an index back to a fragment through its title.
     */
    inner class TestPaperPagerAdapter(private val fragments: Map<String, Fragment>, fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        private val titles: List<String>

        init {

            this.titles = fragments.keys.toList()
        }

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getItem(i: Int): Fragment {
            val s = titles[i]
            return fragments.getValue(s)
        }

        override fun getPageTitle(i: Int): CharSequence {
            return titles[i]
        }

        /**
         * Returning null gives the pager no saved fragment state to restore, so fragments from a
         * replaced adapter are not brought back.
         */
        override fun saveState(): Parcelable? {
            return null
        }
    }
}

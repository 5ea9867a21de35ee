/*
 * Shows one test paper for self-study: it loads the paper and its detail record in parallel, then
 * shows either a start state or the student's existing answer sheet with per-entry results. The
 * answerSheet field drives the flow: null means the start state, otherwise results are shown and
 * refreshed from the server. The screen launches the answering screen, a per-entry page screen and
 * a history list. It takes updated sheets back through activity results, polls once while a sheet
 * is still being graded, and hides or shows VIP prompts based on the account's subscription to the
 * courseware's ticket code.
 */
package com.ll100.leaf.ui.student_study

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.annotation.VersionTag
import com.jakewharton.rxbinding2.view.RxView
import com.ll100.bang_english.R
import com.ll100.leaf.account.Courseware
import com.ll100.leaf.account.PaperSummary
import com.ll100.leaf.account.Schoolbook
import com.ll100.leaf.account.TestPaper
import com.ll100.leaf.account.TestPaperDetail
import com.ll100.leaf.account.UserProfile
import com.ll100.leaf.api.request.TestPaperInfoRequest
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.LeafException
import com.ll100.leaf.client.SchoolbookAnswerSheetRequest
import com.ll100.leaf.client.SchoolbookRequest
import com.ll100.leaf.client.TestPaperDetail as TestPaperRequest
import com.ll100.leaf.d.reminder.AccountReminderDialog
import com.ll100.leaf.model.PaperAttempt as AnswerSheet
import com.ll100.leaf.model.Paper
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.ui.common.account.VipWarningView
import com.ll100.leaf.ui.common.testable.AnswerSheetEntryBuilder
import com.ll100.leaf.ui.common.testable.AnswerSheetStatusView
import com.ll100.leaf.ui.common.testable.PageComposer
import com.ll100.leaf.ui.common.testable.StatisticsViewFactory
import com.ll100.leaf.ui.common.testable.TestPaperPageActivity
import com.ll100.leaf.ui.common.testable.TestableMode
import com.ll100.leaf.ui.common.testable.TestablePreviewFragment3
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.intentFor
import timber.log.Timber

@VersionTag(R.layout.activity_study_test_paper)
class TestPaperActivity : AccountActivity(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * resultSavedCode is both sent back by onBackPressed and matched against resultCode in
     * onActivityResult; listRequestCode is the request code for the history list.
     */
    companion object {
        val resultSavedCode: Int = 2
        val listRequestCode: Int = 3
    }

    /**
     * Taken from the bucket in onReady; its id is sent with every answer-sheet and schoolbook
     * request.
     */
    lateinit var schoolbook3: Schoolbook

    /**
     * These getters call findViewById on every access rather than caching the view.
     */
    val swipeRefreshLayout: SwipeRefreshLayout
        get() = findViewById(R.id.study_test_paper_swipe)
    val stateView: AnswerSheetStatusView
        get() = findViewById(R.id.study_test_paper_state)
    val vipWarningView: VipWarningView
        get() = findViewById(R.id.study_test_paper_vip_warning)
    val headerView: StudyTestPaperHeader
        get() = findViewById(R.id.study_test_paper_header_view)
    val recyclerView: RecyclerView
        get() = findViewById(R.id.recycler)

    /**
     * Assigned inside the zip combiner of loadTestPaperData; reading it before that load finishes
     * throws UninitializedPropertyAccessException.
     */
    lateinit var testPaper: Paper
    lateinit var testPaper3: TestPaper
    /**
     * Null until a sheet arrives from the intent, an activity result or a fetch; whether it is
     * null decides which screen state is built.
     */
    private var answerSheet: AnswerSheet? = null
    lateinit var recycleAdapter: StatisticsViewFactory
    lateinit var schoolbook: Textbook
    private var answerSheetInfo: PaperSummary? = null

    lateinit var account: UserProfile

    lateinit var courseware: Courseware

    /**
     * The answer button stays disabled until the first load finishes and either initStartButton or
     * refreshAnsweredState enables it.
     */
    override fun onReady(savedInstanceState: Bundle?) {
        super.onReady(savedInstanceState)
        courseware = bucket.get<Any>("courseware") as Courseware
        schoolbook3 = bucket.get<Any>("schoolbook") as Schoolbook
        // The safe cast gives null when the extra is missing or of another type, which leads to
        // the start state.
        answerSheet = intent.extras!!.getSerializable("answerSheet") as? AnswerSheet
        account = requireStudent()

        setToolbarTitle("试卷练习")

        headerView.setCourseware(courseware)
        headerView.setSchoolbook(schoolbook3)
        headerView.answerButton.isEnabled = false

        // The load is started before the refresh listener is attached; startRefresh calls
        // onRefresh directly, so the listener is not needed for it.
        startRefresh()
        swipeRefreshLayout.setOnRefreshListener(this)

        Timber.d("Courseware: %s", courseware.id)

        updateVipState()
    }

    /**
     * A pull-to-refresh reloads the paper and detail, then the answer sheet if there is one.
     */
    override fun onRefresh() {
        loadTestPaperData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The returned extra holds the finished sheet itself, so it is shown at once, then checked
        // for ongoing grading.
        if (resultCode == resultSavedCode) {
            answerSheet = data!!.extras!!.getSerializable("answerSheet") as AnswerSheet
            refreshAnsweredState()
            checkProcessing()
        }
        // A sheet picked from the history list is fetched again with the schoolbook id so that
        // current server data is shown.
        if (resultCode == listRequestCode) {
            val answerSheet = data!!.extras!!.getSerializable("answerSheet") as AnswerSheet
            val builder = SchoolbookAnswerSheetRequest()
            builder.initEndpoint()
            builder.withAnswerSheet(answerSheet)
            builder.withSchoolbook(schoolbook3.id)
            request(builder).observeOn(AndroidSchedulers.mainThread()).subscribe({ response ->
                this@TestPaperActivity.answerSheet = response
                refreshAnsweredState()
                checkProcessing()
            }, {
                this@TestPaperActivity.showError(it)
            })
        }
    }

    override fun onBackPressed() {
        // Gives the caller the latest sheet under resultSavedCode; when no sheet exists, no result
        // is set.
        if (answerSheet != null) {
            val intent = Intent()
            intent.putExtra("answerSheet", answerSheet)
            setResult(resultSavedCode, intent)
        }
        super.onBackPressed()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with the unregister in onDestroy so that the bus does not keep a reference to a
        // destroyed activity.
        EventBus.getDefault().register(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The history menu is inflated only if a sheet exists at the moment the menu is created.
        if (answerSheet != null) {
            menuInflater.inflate(R.menu.answer_sheet_history_menu, menu)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe
    fun onEventMainThread(account: UserProfile) {
        this.account = account
        updateVipState()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Any menu item opens the history list for this paper; the chosen sheet comes back in
        // onActivityResult.
        startActivityForResult(intentFor<AnswerSheetListActivity>("testPaper" to this@TestPaperActivity.testPaper, "schoolbook" to schoolbook3), listRequestCode)
        return super.onOptionsItemSelected(item)
    }

    /**
     * Requires a non-null answerSheet. While grading is in progress, the method waits 5000 ms and
     * fetches once more. If the sheet is still processing, it asks the user to pull down later;
     * otherwise startRefresh reloads the whole screen. There is no further automatic retry.
     */
    fun checkProcessing() {
        if (answerSheet!!.isProcessing()) {
            stateView.visibility = View.VISIBLE
            showProgress("正在批改试卷, 请稍后")
            // Handler() binds to the current thread's looper, so the callback runs on the main
            // thread. The fetched Observable is subscribed without observeOn, so its callbacks run on
            // whatever thread request() delivers on.
            Handler().postDelayed({
                fetchAnswerSheet().subscribe({
                    dismissDialog()
                    answerSheet = it
                    if (answerSheet!!.isProcessing()) {
                        showError(LeafException("尚未批改试卷, 请稍后手动下拉刷新"))
                    } else {
                        startRefresh()
                    }
                }, {
                    showError(it)
                })
            }, 5000)
        }
    }

    private fun initStartButton() {
        // No answer sheet; initial state
        buildPaperAdapter(null)

        headerView.answerButton.text = "开始答题"
        headerView.answerButton.isEnabled = true

        updateVipState()
        RxView.clicks(headerView.answerButton).subscribe { startAnswering() }
    }

    /**
     * Requires testPaper loaded and answerSheet non-null, since both are dereferenced at once.
     */
    private fun refreshAnsweredState() {
        headerView.setTestPaper(testPaper)
        headerView.setAnswerSheet(answerSheet!!, testPaper)

        buildPaperAdapter(answerSheet)

        headerView.answerButton.isEnabled = true
        headerView.answerButton.text = "重新答题"

        updateVipState()

        RxView.clicks(headerView.answerButton).subscribe {
            startAnswering()
        }

        // The state view is hidden only once grading is done; while processing it stays as
        // checkProcessing made it.
        if (answerSheet!!.isProcessed()) {
            stateView.visibility = View.GONE
        }
    }

    private fun startRefresh() {
        // Posting waits until the layout is attached, so the refresh spinner can appear before
        // loading starts.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    private fun updateVipState() {
        // The VIP state depends only on whether the account subscribes to this courseware's ticket
        // code.
        val code = courseware.ticketCode
        if (account.subscribed(code)) {
            vipWarningView.visibility = View.GONE
            headerView.hideVipTip()
        } else {
            vipWarningView.visibility = View.VISIBLE
            vipWarningView.bind(account, preferences, code, this)
            headerView.showVipTip()
        }
    }

    private fun loadTestPaperData() {
        // zip emits only after both requests succeed; the combiner stores the results as side
        // effects and returns a placeholder string. If either request fails, the error handler
        // runs instead.
        Observable.zip(fetchTestPaper(), fetchTestPaperInfo(), BiFunction<Paper, TestPaperDetail, String> { paper, paperInfo ->
            testPaper = paper!!
            setPaperInfo(paperInfo!!)
            testPaper3 = paperInfo!!.testPaper!!
            return@BiFunction "OK"
        }).observeOn(AndroidSchedulers.mainThread()).doFinally { swipeRefreshLayout.isRefreshing = false }.subscribe({
            // An existing sheet is fetched again so the results reflect the server's latest
            // grading state.
            if (answerSheet != null) {
                fetchAnswerSheet().observeOn(AndroidSchedulers.mainThread()).subscribe({ response ->
                    answerSheet = response
                    refreshAnsweredState()
                }, { showError(it) })
            } else {
                headerView.setTestPaper(testPaper)
                initStartButton()
            }
        }, { showError(it) })
    }

    fun setPaperInfo(paperInfo: TestPaperDetail) {

    }

    private fun startAnswering() {
        // The schoolbook is fetched before answering; the dialog is dismissed on success or error
        // through doOnTerminate.
        showProgress("加载中，请稍后....")
        fetchSchoolbook().observeOn(AndroidSchedulers.mainThread()).doOnTerminate { dismissDialog() }.subscribe({ response ->
            this@TestPaperActivity.schoolbook = response
            mixpanelTracker.track("学生开始自学练习", schoolbook3, testPaper3)

            val bucketManager = bucketManager
            val bucket = bucketManager.createBucket()
            bucket.put("testPaper", testPaper)
            bucket.put("testPaper3", testPaper3)
            // Started with request code 0; onActivityResult branches on resultCode, so a saved
            // sheet is recognised by resultSavedCode.
            startActivityForResult(intentFor<TestPaperPageActivity>("schoolbook3" to schoolbook3, "testing" to true, "schoolbook" to schoolbook,
                    "answerSheet3" to answerSheetInfo, "answerSheet" to answerSheet, "ticketCode" to testPaper3.ticketCode,
                    "previewFragmentClass" to TestablePreviewFragment3::class.java, *bucket.bucketPairs), 0)
        }, { showError(it) })
    }

    private fun buildPaperAdapter(answer: AnswerSheet?) {
        // Assigned once the adapter is built; the click handlers read it when clicked
        var onItemClick: ((entryId: Long) -> Unit)? = null

        val paperAdapterConfigure = HashMap<String, Any>()

        // Turns the paper's entries into the page items that the adapter displays.
        val columnBuilder = AnswerSheetEntryBuilder(true)
        columnBuilder.process(testPaper.entries)
        val items = columnBuilder.buildPages()

        if (answer != null) {
            paperAdapterConfigure.put("answerSheet", answer)
            answer.interpretation?.let { paperAdapterConfigure.put("interpretation", it) }
            val clickHandler: (Long) -> Unit = { entryId -> onItemClick!!.invoke(entryId) }
            // FINISHED mode receives the user's inputs so that each entry can show the given
            // answers.
            recycleAdapter = StatisticsViewFactory(items, clickHandler, testPaper.partitions, TestableMode.FINISHED, ArrayList(), answer.userInputs)
        } else {
            val clickHandler: (Long) -> Unit = { entryId -> onItemClick!!.invoke(entryId) }
            recycleAdapter = StatisticsViewFactory(items, clickHandler, testPaper.partitions, TestableMode.PENDING)
            paperAdapterConfigure.put("testing", true)
        }

        // Both branches share this target; the map passed here holds answerSheet and optional
        // interpretation, or testing=true.
        onItemClick = { itemId -> startPaperPage(paperAdapterConfigure, itemId) }

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = recycleAdapter
    }

    private fun startPaperPage(paperAdapterConfigure: HashMap<String, Any>, itemId: Long) {
        val ticketCode = courseware.ticketCode
        // Entry pages open only for subscribers; other users see the reminder dialog and nothing
        // is started.
        if (!account.subscribed(ticketCode)) {
            val reminder = AccountReminderDialog(this, preferences, account, ticketCode)
            reminder.show()
            return
        }
        val bucketManager = bucketManager
        val bucket = bucketManager.createBucket()
        bucket.put("testPaper", testPaper)
        // The config map is spread into extras, so for an answered sheet the page receives
        // answerSheet, interpretation if present, entryId, ticketCode and the bucket pairs.
        startActivity(intentFor<TestPaperPageActivity>(*paperAdapterConfigure.toList().toTypedArray(), "entryId" to itemId, "ticketCode" to ticketCode, *bucket.bucketPairs))
    }

    fun fetchAnswerSheet(): Observable<AnswerSheet> {
        val builder = SchoolbookAnswerSheetRequest()
        builder.initEndpoint()
        // Requires a non-null answerSheet, which identifies the sheet to fetch again.
        builder.withAnswerSheet(this@TestPaperActivity.answerSheet!!)
        builder.withSchoolbook(schoolbook3.id)
        return request(builder)
    }

    fun fetchSchoolbook(): Observable<Textbook> {
        // This builder is set up with prepare() rather than initEndpoint(), unlike the other
        // requests here.
        val builder = SchoolbookRequest()
        builder.prepare()
        builder.withSchoolbook(schoolbook3.id)
        return request(builder)
    }

    fun fetchTestPaper(): Observable<Paper> {
        val builder = TestPaperRequest()
        builder.initEndpoint()
        // The courseware's id is sent as the test paper id.
        builder.setTestPaperId(courseware.id)
        return request(builder)
    }


    fun fetchTestPaperInfo(): Observable<TestPaperDetail> {
        val builder = TestPaperInfoRequest()
        builder.initEndpoint()
        // The detail request is keyed by the courseware's token rather than its id.
        builder.setToken(courseware.token)
        return request(builder)
    }
}

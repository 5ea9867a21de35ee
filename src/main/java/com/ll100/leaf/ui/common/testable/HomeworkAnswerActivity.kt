/*
 * Runs a paged answering screen where a ViewPager shows one fragment per presenter page, plus a
 * trailing submit page when testing without auto-advance and with no revision items. onReady
 * builds a default presenter and reads the intent extras. initPageViewList later swaps in the real
 * presenter through createPresenter, installs PageAdapter and a page-change listener, then jumps
 * to an entry. The menu button calls submitCurrentPage, which validates the current question and
 * advances one page. The suite and preview dialogs report back through result codes that restore
 * the floating buttons or select an entry.
 */
package com.ll100.leaf.ui.common.testable

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import app.annotation.VersionTag
import cn.jzvd.Jzvd
import com.ll100.bang_english.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.account.PaperSummary
import com.ll100.leaf.model.AnswerSheetItem
import com.ll100.leaf.model.Interpretation
import com.ll100.leaf.model.PaperElement
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.ui.common.widget.FloatingDraggableActionButton
import com.ll100.leaf.ui.common.widget.ScrollControlViewPager
import com.ll100.leaf.utils.DateFormatter
import com.ll100.leaf.utils.ScoreFormatter
import com.ll100.leaf.utils.SpentTimeTracker
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import kotterknife.bindView
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.startActivityForResult
import java.io.Serializable
import java.util.ArrayList

@VersionTag(R.layout.activity_homework_answer)
open class HomeworkAnswerActivity : AccountActivity(), SpentTimeTracker, TestableService {
    /**
     * Filled by the SpentTimeTracker timer; while it is null, refreshSpentTime leaves the label
     * untouched.
     */
    override var spentTime: Long? = null
    override var spentTimeInterval: Disposable? = null
    var schoolbook: Textbook? = null
        private set
    /**
     * Assigned in onReady and replaced in createPresenter; reading it before onReady throws
     * UninitializedPropertyAccessException.
     */
    lateinit var presenter: QuestionPresenter
    var interpretation: Interpretation? = null
        private set
    private var remindString: String? = null
    /**
     * Drops repeated menu taps while a submit request is in flight, and stops the page-change
     * listener from validating during a submit.
     */
    private var isSubmitting = false
    /**
     * Read from the "testing" extra, default false; it turns on keep-screen-on, the exit
     * confirmation and, with hasSubmitPage, the extra submit page.
     */
    var testing: Boolean = false
        private set
    var previewFragmentClass: Class<out TestablePreviewFragment2>? = null
        private set
    var ticketCode: String? = null
        private set
    /**
     * Any non-empty list removes the trailing submit page, which shrinks pageCount by one.
     */
    var revisionItems: List<AnswerSheetItem> = arrayListOf()
    var answerSheet3: PaperSummary? = null
        private set

    val viewPager: ScrollControlViewPager by bindView(R.id.homework_answer_viewpager)
    val spentTimeLayout: LinearLayout by bindView(R.id.homework_answer_spent_time_layout)
    val spentTimeTextView: TextView by bindView(R.id.homework_answer_spent_time)
    val headingTextView: TextView by bindView(R.id.homework_answer_heading)
    val pageCountTextView: TextView by bindView(R.id.homework_answer_sum)
    val currentQuestionCountTextView: TextView by bindView(R.id.homework_answer_currentCount)
    val finishedTextView: TextView by bindView(R.id.homework_answer_finished)
    val suiteButton: FloatingDraggableActionButton by bindView(R.id.homework_test_paper_show_suite)
    val previewButton: FloatingDraggableActionButton by bindView(R.id.homework_test_paper_preview_suite)
    val remindStringLayout: RelativeLayout by bindView(R.id.homework_remind_string_layout)

    open fun onInitViews() {
    }

    /**
     * True only when testing, the presenter does not auto-advance, and there are no revision
     * items.
     */
    fun hasSubmitPage(): Boolean {
        return testing && !presenter.autoAdvance && revisionItems.isEmpty()
    }

    /**
     * With 5 presenter pages and a submit page this is 6, and index 5 is the submit page.
     */
    val pageCount: Int
        get() = if (hasSubmitPage()) presenter.pages.size + 1 else presenter.pages.size

    fun submitCurrentPage() {
        // The flag is cleared in doFinally, so a failed or empty request does not lock the button.
        if (isSubmitting) return

        isSubmitting = true
        val currentItem = viewPager.currentItem
        // showPage hides the menu button on the last position, so a menu tap never reaches this
        // line on the submit page, whose index lies past presenter.pages.
        val page = presenter.pages[currentItem]

        // Non-question pages pass validation at once.
        var request: Observable<String> = Observable.just("OK")
        if (page is QuestionPage) {
            request = page.validateAnswer(presenter, this)
        }

        val pagerAdapter = viewPager.adapter
        // Returns the fragment FragmentPagerAdapter holds for this position, or creates one, so
        // the page's Toggleable state can be checked.
        val pageView = pagerAdapter?.instantiateItem(viewPager, currentItem)
        if (pageView is Toggleable) {
            // Submission then proceeds only if the page first reports it is enabled, and the
            // Boolean is dropped so the chain stays a String stream.
            request = request.flatMap(SubmitAnswerFunction(pageView)).map(EmptyStringMapper)
        }

        // Results come back on the main thread because the pager is moved. If SubmitAnswerFunction
        // filters out a false value, the stream completes with no item and the page does not
        // advance.
        request
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { isSubmitting = false }
                .subscribe({
                    // With pageCount 6, position 4 moves to 5, the submit page; position 5 stays
                    // where it is.
                    if (currentItem < pageCount - 1) {
                        viewPager.currentItem = currentItem + 1
                    }
                }, { this.showError(it) })
    }

    fun initPagerState() {
        // Blocks swiping, so pages change only through code such as submitCurrentPage or
        // selectEntry.
        viewPager.setPagingEnabled(false)
    }

    fun enablePaging() {
        viewPager.setPagingEnabled(true)
    }

    /**
     * T is erased, so the as? cast is unchecked: a missing extra yields null, but a value of the
     * wrong type is not caught here and fails later where it is used.
     */
    protected fun <T> getSerializableExtra2(name: String): T? {
        return intent.getSerializableExtra(name) as? T
    }

    fun setRemindString(remindString: String?) {
        this.remindString = remindString
    }

    /**
     * When not testing, or when auto-advancing, the timer row is hidden and the reminder row is
     * shown only if there is text. In manual testing the reminder is hidden and the timer row is
     * left as it is.
     */
    fun updateRemindView() {
        if (!testing || presenter.autoAdvance) {
            spentTimeLayout.visibility = View.GONE
            if (remindString != null) {
                this.remindStringLayout.visibility = View.VISIBLE
                this.finishedTextView.text = remindString
            } else {
                this.remindStringLayout.visibility = View.GONE
            }
        } else {
            this.remindStringLayout.visibility = View.GONE
        }
    }

    /**
     * onInitViews runs before updateRemindView, so a subclass that calls setRemindString in its
     * hook has that text shown.
     */
    protected open fun initExtras() {
        schoolbook = getSerializableExtra2("schoolbook")
        remindString = intent.getStringExtra("remindString")
        interpretation = getSerializableExtra2("interpretation")
        previewFragmentClass = getSerializableExtra2("previewFragmentClass")
        testing = intent.getBooleanExtra("testing", false)
        answerSheet3 = getSerializableExtra2("answerSheet3")
        ticketCode = intent.getStringExtra("ticketCode")

        // menuButton comes from the base activity; the !! throws if the layout has none.
        menuButton!!.setOnClickListener {
            submitCurrentPage()
        }

        onInitViews()
        updateRemindView()
    }

    class SubmitAnswerFunction(private val toggleable: Toggleable) : Function<String, Observable<Boolean>> {
        override fun apply(it: String): Observable<Boolean> {
            // take(1) reads only the current enabled state. A false value is filtered out, so the
            // flatMap emits nothing.
            return toggleable.observeEnabled().take(1).filter { it }
        }
    }

    /**
     * The subscriber in submitCurrentPage ignores the value, so any string would do.
     */
    object EmptyStringMapper : Function<Boolean, String> {
        override fun apply(it: Boolean): String {
            return ""
        }
    }

    override fun onReady(savedInstanceState: Bundle?) {
        super.onReady(savedInstanceState)

        // Created before initExtras because updateRemindView, reached from there, calls
        // presenter.autoAdvance.
        presenter = QuestionPresenter(this)
        initExtras()

        // Keeps the display awake for the whole test.
        if (testing) {
            this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        // Only acts on a SuitePage. It collects every entry of each group stored under the suite
        // id and opens the suite dialog. The button stays hidden until suiteResultCode comes back.
        previewButton.setOnClickListener {
            val item = presenter.pages[viewPager.currentItem]
            if (item is SuitePage) {
                val suiteId = item.suite.id
                var entries = ArrayList<PaperElement>()

                val entryGroups = presenter.questionPageRepo.suiteId[suiteId]
                for (entryGroup in entryGroups) {
                    entries.addAll(entryGroup.entries)
                }

                val account = requireAccount()
                // showAdvanced uses the same teacher-or-subscribed rule as supportHtml5 in
                // PageAdapter.
                startActivityForResult<QuestionSuiteDialog>(0,
                    "suiteId" to suiteId,
                    "entries" to entries,
                    "showExtra" to account.isTeacher,
                    "showAdvanced" to (account.isTeacher || account.subscribed(ticketCode)))
                previewButton.visibility = View.GONE
            }
        }

        // Only acts on a QuestionPage that belongs to a suite. The button stays hidden until
        // previewResultCode comes back.
        suiteButton.setOnClickListener {
            val item = presenter.pages[viewPager.currentItem]

            if (item is QuestionPage) {
                val questionPage = item as QuestionPage
                val suiteId = questionPage.question.suiteId
                if (suiteId == null) return@setOnClickListener

                val page = presenter.suitePageRepo.suiteId.find(suiteId)
                // The !! throws if the suite page repository has no page for this suite id.
                startActivityForResult<QuestionSuitePreviewDialog>(0, "suiteId" to suiteId, "entries" to (page!!.entries as Serializable))
                suiteButton.visibility = View.GONE
            }
        }
    }

    /**
     * Open hook that replaces the placeholder presenter from onReady; it must run before
     * PageAdapter is installed.
     */
    open fun createPresenter(entries: List<PaperElement>, revisionItems: List<AnswerSheetItem>) {
        presenter = MergeResultFactory.build(entries, null, null, this, requireAccount(), revisionItems)
    }

    /**
     * Inner class that reads the activity's presenter, testing and ticketCode each time a fragment
     * is created.
     */
    inner class PageAdapter(fm: FragmentManager): FragmentPagerAdapter(fm) {
        private fun createFragment(fragmentClass: String, position: Int): Fragment {
            val currentAccount = requireAccount()
            val isTeacher = currentAccount.isTeacher
            // Teachers, and accounts subscribed to ticketCode, get HTML5 content.
            val supportHtml5 = currentAccount.isTeacher || currentAccount.subscribed(ticketCode)

            return when (fragmentClass) {
                "SuitePageFragment" -> {
                    return TestPaperPageFragment.newInstance(presenter, position)
                }
                "QuestionPageFragment" -> {
                    return QuestionInputFragment.newInstance(position, viewPager, testing, supportHtml5, isTeacher)
                }
                "SpeakablePageFragment" -> {
                    // A live exam controller is used while testing or before any user input
                    // exists; otherwise the answered review fragment is used.
                    if (testing || presenter.userInputs.isEmpty()) {
                        val primaryGrade = currentAccount.primaryGrade
                        // Falls back from the account's primary grade to the schoolbook's grade;
                        // both may be null.
                        var gradeCode = primaryGrade?.code
                        if (gradeCode == null) {
                            gradeCode = schoolbook?.gradeCode
                        }
                        ExamController.newInstance(position, this@HomeworkAnswerActivity, supportHtml5, isTeacher, ScoreFormatter.parseGradeLevel(gradeCode))
                    } else {
                        TestPaperPageFragment2.newInstance(position, viewPager, testing, supportHtml5, isTeacher)
                    }
                }
                "TestablePreviewFragment" -> {
                    // The previewFragmentClass extra is required whenever a submit page exists.
                    // newInstance needs a public no-argument constructor.
                    val fragment = previewFragmentClass!!.newInstance()
                    fragment.arguments = bundleOf (
                            "position" to position,
                            "schoolbook" to schoolbook,
                            "userInputs" to (presenter.userInputs as Serializable)
                    )
                    return fragment
                }
                else -> {
                    TestPaperPageFragment2.newInstance(position, viewPager, testing, supportHtml5, isTeacher)
                }
            }
        }

        fun getPageType(position: Int): String {
            // Checked first because the submit position lies past the end of presenter.pages.
            if (isSubmitPage(position)) {
                return "TestablePreviewFragment"
            } else {
                return when (val page = presenter.pages[position]) {
                    is EntryStage,
                    is EntryPage -> "QuestionPageFragment"
                    is SuitePage -> "SuitePageFragment"
                    is PendingEntry -> "SpeakablePageFragment"
                    else -> "TestPaperPageFragment"
                }
            }
        }

        /**
         * Includes the submit page when there is one.
         */
        override fun getCount(): Int {
            return pageCount
        }

        override fun getItem(position: Int): Fragment {
            return createFragment(getPageType(position), position)
        }
    }

    /**
     * Validation errors during a swipe are dropped, so paging stays disabled if it was turned off
     * while settling.
     */
    private object ErrorIgnoringConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable) {
        }
    }

    private object NoOpDialogClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialogInterface: DialogInterface, i: Int) {
        }
    }

    /**
     * Both dialogs use request code 0, so results are told apart by resultCode.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == ENTRY_RESULT_CODE) {
            // An entry result must carry extras, or these !! operators throw.
            val extras = data!!.extras
            selectEntry(extras!!.getLong("entryId"))
        } else if (resultCode == previewResultCode) {
            // The preview dialog was opened from suiteButton, so that button is shown again.
            suiteButton.visibility = View.VISIBLE
        } else if(resultCode == suiteResultCode) {
            // The suite dialog was opened from previewButton, so that button is shown again.
            previewButton.visibility = View.VISIBLE
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onBackPressed() {
        // In manual testing, leaving discards answers, so a dialog that cannot be cancelled asks
        // first.
        if (testing && !presenter.autoAdvance) {
            AlertDialog.Builder(this).apply {
                setCancelable(false)
                setTitle("是否确定要退出?")
                setMessage("退出后答案将不会保存")
                setPositiveButton("确定") { _, _ -> finish() }
                setNegativeButton("取消", HomeworkAnswerActivity.NoOpDialogClickListener)
            }.run { showAlertDialog(this) }
        } else {
            finish()
        }
    }

    fun isSubmitPage(position: Int): Boolean {
        // With 5 presenter pages, position 5 is the submit page and positions 0 to 4 are not.
        return hasSubmitPage() && position == pageCount - 1
    }

    open fun showPage(position: Int) {
        if (isSubmitPage(position)) {
            headingTextView.text = "确认提交"
            // On the submit page both floating buttons are hidden through these overrides.
            setTouchable(false)
            setLoading(false)
        } else {
            val page = presenter.pages[position] as Page
            page.applyView(this, presenter.suitePageRepo)

            // Sections with no heading show an empty title.
            headingTextView.setText(presenter.sectionHeadingMapping[page.id]?.contentHtml ?: "")
        }

        currentQuestionCountTextView.text = (position + 1).toString()
        pageCountTextView.text = pageCount.toString()

        menuButton!!.visibility = View.VISIBLE
        setMenuTitle("下一页")
        // The menu button is hidden on the last position; for example, with pageCount 6 it is gone
        // at position 5.
        if (position >= pageCount - 1) {
            menuButton!!.visibility = View.GONE
        }
    }

    /**
     * Scans pages in order and stops at the first page holding the entry. If none holds it, it
     * returns false and the pager does not move.
     */
    fun selectEntry(entryId: Long): Boolean {
        var position = -1
        for ((index, page) in presenter.pages.withIndex()) {
            val entry = page.entries.firstOrNull { it.id == entryId }
            if (entry != null) {
                position = index
                break
            }
        }

        if (position >= 0) {
            viewPager.currentItem = position
            return true
        } else {
            return false
        }
    }

    override fun onDestroy() {
        // Stops audio and clears saved video progress before the activity is torn down.
        presenter.player.stop()
        Jzvd.clearSavedProgress(this, null)
        super.onDestroy()
    }

    override fun onPause() {
        // Pauses audio and releases every video player when the screen leaves the foreground.
        presenter.player.pause()
        Jzvd.releaseAllVideos()
        super.onPause()
    }

    override fun refreshSpentTime() {
        if (spentTime == null) return
        this.spentTimeTextView.text = DateFormatter.formatDuration(spentTime!!)
    }

    /**
     * The presenter is created before the adapter because PageAdapter reads it as soon as
     * fragments are built.
     */
    fun initPageViewList(entries: List<PaperElement>, revisionItems: List<AnswerSheetItem> = ArrayList()) {
        dismissDialog()
        createPresenter(entries, revisionItems)

        val builder = AnswerSheetEntryBuilder(true)
        builder.process(entries)
        val pages = builder.buildPages()

        var pageList = ArrayList(pages)

        // Starts the timer that fills spentTime and calls refreshSpentTime.
        SpentTimeTracker.SpentTimeHelper.startSpentTimer(this)
        viewPager.adapter = PageAdapter(supportFragmentManager)
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
                // The submit page has no presenter page, so validation is skipped there.
                if (viewPager.currentItem > presenter.pages.size - 1) return

                val page = presenter.pages[viewPager.currentItem] as Page
                if (page is QuestionPage && !isSubmitting) {
                    // While settling on a question page, paging is disabled until the answer
                    // validates; success turns swiping back on.
                    if (state == ViewPager.SCROLL_STATE_SETTLING) {
                        viewPager.setPagingEnabled(false)
                    }
                    (page as QuestionPage).validateAnswer(presenter, this@HomeworkAnswerActivity).subscribe({
                        viewPager.setPagingEnabled(true)
                    }, HomeworkAnswerActivity.ErrorIgnoringConsumer)
                }
            }

            override fun onPageSelected(position: Int) {
                showPage(position)
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }
        })

        // Jump to the entry passed in the intent, or show the first page
        if (!selectEntry(intent.getLongExtra("entryId", -1L))) {
            showPage(0)
        }
    }

    /**
     * Here the loading state only toggles the preview button's visibility.
     */
    override fun setLoading(loading: Boolean) {
        this.previewButton.visibility = if (loading) { View.VISIBLE } else { View.GONE }
    }

    /**
     * Here the touchable state only toggles the suite button's visibility.
     */
    override fun setTouchable(touchable: Boolean) {
        this.suiteButton.visibility = if (touchable) { View.VISIBLE } else { View.GONE }
    }

    override fun request(key: String, json: List<Map<String, Any>>): Observable<String> {
        // Sends nothing and reports "OK" at once, whatever the key and json are.
        return Observable.just("OK")
    }

    companion object {
        private const val ENTRY_RESULT_CODE = 1
        /**
         * suiteResultCode and previewResultCode are public so the dialogs can return them;
         * onActivityResult maps each one to the button it re-shows.
         */
        val suiteResultCode:Int = 103
        val previewResultCode:Int = 102
    }
}

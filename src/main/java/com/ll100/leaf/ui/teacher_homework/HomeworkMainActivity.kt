/*
 * Shows one homework of a workathon. reload runs four requests together and, for test-paper
 * homework, adds the test paper. It hands the result to render, which stores it in data, rebinds
 * the header and rebuilds the pager while keeping the current tab. Confirming the review refreshes
 * the whole screen this way. The remind action only sends a request and shows a message.
 */
package com.ll100.leaf.ui.teacher_homework

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import app.annotation.VersionTag
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_english.R
import com.ll100.leaf.account.Courseware2
import com.ll100.leaf.account.HomeworkPaper
import com.ll100.leaf.account.PaperSummary
import com.ll100.leaf.account.Workathon
import com.ll100.leaf.account.WorkathonStudent
import com.ll100.leaf.api.request.HomeworkConfirmRequest
import com.ll100.leaf.api.request.HomeworkPapersRequest
import com.ll100.leaf.api.request.TeacherAnswerSheetsRequest
import com.ll100.leaf.api.request.WorkathonWorkathonerListRequest
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.HomeworkRemindRequest
import com.ll100.leaf.client.TeacherHomework
import com.ll100.leaf.client.TestPaperDetail
import com.ll100.leaf.model.CoursewareSelection
import com.ll100.leaf.model.Paper
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function4
import kotterknife.bindView
import org.greenrobot.eventbus.EventBus

/**
 * One published homework of a workathon (extras "workathon" and "homeworkId"): a header with
 * progress and the check button, and tabs for the students' results, the homework's settings and,
 * for test papers, per-question statistics. The menu action reminds the students.
 */
@VersionTag(R.layout.activity_homework_main)
class HomeworkMainActivity : AccountActivity() {
    companion object {
        // Request code of the screens opened from the tabs.
        const val code = 301
    }

    /**
     * Everything one load brings. testPaper is null unless the homework is a test paper.
     */
    class HomeworkData(
        val homework2: CoursewareSelection,
        val workathoners: ArrayList<WorkathonStudent>,
        val homeworkPapers: ArrayList<HomeworkPaper>,
        val answerSheets: ArrayList<PaperSummary>,
        val testPaper: Paper?
    )

    lateinit var workathon: Workathon
    lateinit var homework: Courseware2
    /**
     * Null until the first load completes. Each reload replaces it whole, and only this class
     * assigns it.
     */
    var data: HomeworkData? = null
        private set

    val header: WorkathonTestPaperHeader by bindView(R.id.homework_main_header)
    val tabLayout: TabLayout by bindView(R.id.homework_main_tab_layout)
    val viewPager: ViewPager by bindView(R.id.homework_main_view_pager)

    override fun onReady(savedInstanceState: Bundle?) {
        super.onReady(savedInstanceState)
        workathon = intent.getSerializableExtra("workathon") as Workathon
        val homeworkId = intent.getLongExtra("homeworkId", 0L)
        // The homework is looked up by id among the workathon's homeworks; first throws
        // NoSuchElementException if none matches.
        homework = workathon.homeworks.first { it.id == homeworkId }
        setToolbarTitle(homework.coursewareName)
        setMenuAction("提醒", View.OnClickListener { remind() })
        tabLayout.setupWithViewPager(viewPager)
        reload()
    }

    /**
     * Loads the homework, its students, their papers and answer sheets (and the test paper for
     * test-paper homework) again and rebuilds the header and tabs from them.
     */
    fun reload() {
        showProgress("正在加载数据...")
        // zip waits for all four answers and fails as soon as one fails, so the screen is never
        // built from part of the data.
        Observable.zip(fetchHomework2(), fetchWorkathoners(), fetchHomeworkPapers(), fetchAnswerSheets(),
            Function4<CoursewareSelection, ArrayList<WorkathonStudent>, ArrayList<HomeworkPaper>, ArrayList<PaperSummary>, HomeworkData> { homework2, workathoners, homeworkPapers, answerSheets ->
                HomeworkData(homework2, workathoners, homeworkPapers, answerSheets, null)
            })
            .flatMap { loaded ->
                if (homework.isTestPaper()) {
                    // The test paper is requested only after the other four arrive and only for
                    // test-paper homework. If it fails, the whole load fails.
                    fetchTestPaper().map { HomeworkData(loaded.homework2, loaded.workathoners, loaded.homeworkPapers, loaded.answerSheets, it) }
                } else {
                    Observable.just(loaded)
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnTerminate { dismissDialog() }
            .subscribe({ render(it) }, { showError(it) })
    }

    private fun render(loaded: HomeworkData) {
        data = loaded
        header.bind(loaded.workathoners, loaded.homeworkPapers, homework, workathon, loaded.answerSheets)
        // Set again on every render so the button acts on the latest data.
        header.checkHomeworkButton.setOnClickListener { checkHomework(loaded) }

        // A new adapter resets the pager, so the tab index is saved and restored and a reload
        // keeps the teacher on the same tab.
        val current = viewPager.currentItem
        viewPager.adapter = HomeworkPagerAdapter(loaded)
        viewPager.currentItem = current
    }

    /**
     * With answers still waiting to be marked the statistics tab opens, where a question leads to
     * its marking; otherwise the finished papers are confirmed as reviewed.
     */
    private fun checkHomework(loaded: HomeworkData) {
        // Index 2 is the statistics tab, which exists only when there is a test paper, hence the
        // second check. Without a test paper, pending answers lead to the confirm dialog instead.
        if (loaded.answerSheets.any { it.pendingQuestionsCount > 0 } && loaded.testPaper != null) {
            viewPager.currentItem = 2
            return
        }
        confirm("提示", "确认已批阅全部已提交的作业?", "确认", "取消").subscribe {
            val request = HomeworkConfirmRequest()
            request.initEndpoint()
            request.setHomeworkId(homework.id)
            request(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Posted before reloading so other subscribers showing the workathon can
                    // refresh too.
                    EventBus.getDefault().post(WorkathonUpdatedEvent())
                    reload()
                }, { showError(it) })
        }
    }

    private fun remind() {
        // The remind request is sent only after confirmation, and the screen data is not reloaded.
        confirm("提示", "提醒未完成的学生完成作业?", "提醒", "取消").subscribe {
            val request = HomeworkRemindRequest()
            request.initEndpoint()
            request.withHomework(homework.id)
            request(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ showMessage("已提醒未完成的学生") }, { showError(it) })
        }
    }

    private fun fetchHomework2(): Observable<CoursewareSelection> {
        return request(TeacherHomework().withEndpoint().withHomeworkId(homework.id))
    }

    private fun fetchWorkathoners(): Observable<ArrayList<WorkathonStudent>> {
        val request = WorkathonWorkathonerListRequest()
        request.setPath()
        // Keyed by the workathon's id, so this lists the students of the whole workathon.
        request.setWorkathon(workathon.id)
        return request(request)
    }

    private fun fetchHomeworkPapers(): Observable<ArrayList<HomeworkPaper>> {
        val request = HomeworkPapersRequest()
        request.initEndpoint()
        request.setHomeworkId(homework.id)
        return request(request)
    }

    private fun fetchAnswerSheets(): Observable<ArrayList<PaperSummary>> {
        val request = TeacherAnswerSheetsRequest()
        request.initEndpoint()
        request.setHomeworkId(homework.id)
        return request(request)
    }

    private fun fetchTestPaper(): Observable<Paper> {
        val request = TestPaperDetail()
        request.initEndpoint()
        // A test paper is requested by the homework's courseware id, narrowed by its partition id.
        request.setTestPaperId(homework.coursewareId)
        request.setPartition(homework.testPaperPartitionId)
        return request(request)
    }

    inner class HomeworkPagerAdapter(private val loaded: HomeworkData) : FragmentStatePagerAdapter(supportFragmentManager) {
        /**
         * Two tabs without a test paper and three with one; getCount follows this array.
         */
        private val titles = if (loaded.testPaper != null) arrayOf("完成情况", "作业详情", "题目统计") else arrayOf("完成情况", "作业详情")

        override fun getItem(position: Int): Fragment {
            return when (position) {
                // The first two tabs get the same data; only the fragment type differs.
                0 -> HomeworkInfoFragment.newInstance(homework, workathon, loaded.homeworkPapers, loaded.workathoners, loaded.testPaper, loaded.homework2)
                1 -> HomeworkDetailFragment.newInstance(homework, workathon, loaded.homeworkPapers, loaded.workathoners, loaded.testPaper, loaded.homework2)
                else -> HomeworkDetailFragment2.newInstance(homework, loaded.workathoners, loaded.testPaper!!, loaded.homework2)
            }
        }

        override fun getCount(): Int = titles.size

        override fun getPageTitle(position: Int): CharSequence = titles[position]
    }
}

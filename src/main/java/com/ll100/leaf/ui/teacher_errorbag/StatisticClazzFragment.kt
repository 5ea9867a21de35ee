/*
 * Shows a paged list of question statistics for one class, with pull-to-refresh and load-more. A
 * refresh copies the filter values from the hosting TeacherErrorbagFragment and then chains
 * requests: the class's teacherships give the current teacher's subject, the subject gives a
 * schoolbook, the subject's schoolbook list sets the parent's schoolbook, and finally the first
 * statistics page loads. Load-more then asks for further pages using the last loaded row's rowId.
 * The statistics list backs the adapter, and one disposable holds the running list request so each
 * new request cancels the previous one. fetchStatistics reads schoolbook with !!, so paging works
 * only after a refresh has resolved it.
 */
package com.ll100.leaf.ui.teacher_errorbag

import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.annotation.VersionTag
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ll100.bang_english.R
import com.ll100.leaf.account.Schoolbook
import com.ll100.leaf.api.request.SubjectSchoolbookListRequest
import com.ll100.leaf.client.ClazzTeachershipsRequest
import com.ll100.leaf.client.LeafException
import com.ll100.leaf.client.SchoolbookListRequest
import com.ll100.leaf.client.StatisticRequest
import com.ll100.leaf.client.SuiteRequest
import com.ll100.leaf.model.SchoolClass as Clazz
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.CoursewarePackage
import com.ll100.leaf.model.CoursewareUnits
import com.ll100.leaf.model.QuestionCategory
import com.ll100.leaf.model.QuestionStatistic
import com.ll100.leaf.model.Subject
import com.ll100.leaf.model.Teachership
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.Unit2
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.widget.LoadMoreView
import com.ll100.leaf.ui.student_homework.HomeworkListFragment
import com.ll100.leaf.ui.teacher_homework.LastItemHidingDividerDecoration
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.LinkedList
import kotterknife.bindView

@VersionTag(R.layout.fragment_statistic_clazz)
class StatisticClazzFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener {

    /**
     * Read from the "clazz" argument in initData; newInstance is what puts it there.
     */
    lateinit var clazz: Clazz

    // 根据班级的老师排课信息找到学科
    var subject: Subject? = null
    // 根据学科找班级所属的教材
    var schoolbook: Textbook? = null

    /**
     * Shared with the adapter: a refresh clears and refills it, load-more appends to it, and
     * loadNextPage reads its last element to continue paging.
     */
    val statistics = LinkedList<QuestionStatistic>()
    /**
     * Only list requests are stored here; the subscription made by loadSuite is not, so
     * disposeRequest does not cancel it.
     */
    private var disposable: Disposable? = null
    lateinit var recycleAdapter: QuestionStatisticAdapter

    lateinit var parent: TeacherErrorbagFragment

    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)
    val recyclerView: RecyclerView by bindView(R.id.list)

    /**
     * These defaults are replaced on every refresh by parent.time and parent.wrongPercent, which
     * go to setPage and setPerPage.
     */
    private var pageSize = "30"
    private var perPage = "20"

    private var grade: QuestionCategory? = null
    private var questionType: CoursewareUnits? = null
    private var sourceType: Unit2? = null
    private var orderBy = "created_at"

    //筛选项
    private var publisher: CoursewarePackage? = null
    private var textbook: Courseware2? = null

    companion object {
        fun newInstance(clazz: Clazz, mainContainerFragment: TeacherErrorbagFragment): StatisticClazzFragment {
            val fragment = StatisticClazzFragment()
            fragment.arguments = bundleOf("clazz" to clazz)
            // parent is not saved in arguments; initData sets it again from the hosting fragment
            // when the system re-creates this one.
            fragment.parent = mainContainerFragment
            return fragment
        }
    }

    override fun initData() {
        super.initData()

        // Throws if the fragment was built without the "clazz" argument that newInstance sets.
        clazz = arguments!!.getSerializable("clazz") as Clazz
        parent = parentFragment as TeacherErrorbagFragment

        recyclerView.addItemDecoration(LastItemHidingDividerDecoration(userBaseActivity, 1))
        recyclerView.layoutManager = LinearLayoutManager(userBaseActivity)
        swipeRefreshLayout.setOnRefreshListener(this)
        // The posted block runs after initData returns, so recycleAdapter is assigned before
        // refresh uses it, and the spinner is shown before the first load.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }

        // The callback passed here calls loadSuite with the given statistic, which fetches its
        // suite and redraws that row.
        recycleAdapter = QuestionStatisticAdapter(
            statistics,
            { questionStatistic ->
                loadSuite(questionStatistic)
            }, userBaseActivity
        )
        recycleAdapter.setLoadMoreView(LoadMoreView())
        recycleAdapter.setOnLoadMoreListener(this, recyclerView)
        recyclerView.adapter = recycleAdapter
    }

    override fun onRefresh() {
        refresh()
    }

    override fun onLoadMoreRequested() {
        loadNextPage()
    }

    private fun loadNextPage() {
        disposeRequest()

        // With an empty list the keyword is null, so the request is the same as the first page.
        disposable = fetchStatistics(statistics.lastOrNull()?.rowId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    if (response.isEmpty()) {
                        // An empty page means there is nothing more, so the footer switches to its
                        // end state.
                        recycleAdapter.loadMoreEnd()
                    } else {
                        statistics.addAll(response)
                        updateAdapter(false, response)
                    }
                }, { error ->
                    recycleAdapter.loadMoreFail()
                    userBaseActivity.showError(error)
                })
    }

    private fun disposeRequest() {
        disposable?.let {
            if (!it.isDisposed()) {
                it.dispose()
            }
        }
    }

    private fun refresh() {
        disposeRequest()
        // Load-more stays off until the refresh chain finishes or fails; otherwise a page could be
        // appended from old filters.
        recycleAdapter.setEnableLoadMore(false)
        grade = parent.category
        textbook = parent.courseware
        orderBy = parent.sort
        publisher= parent.textbook
        pageSize = parent.time
        sourceType = parent.unit
        questionType = parent.unitModule
        perPage = parent.wrongPercent

        // Each flatMap step runs only after the previous request emits, and any error in the chain
        // goes to the error handler below.
        disposable = fetchTeacherShips()
            .flatMap { teacherships ->
                val currentUser = currentAccount()

                // The first teachership whose teacher is the signed-in account wins; if none
                // matches, the subject is null and the chain fails with a LeafException.
                val teacherShip = teacherships.firstOrNull { teacherShip -> teacherShip.teacher.id == currentUser.id }

                subject = teacherShip?.subject
                subject?.let {
                    resolveSchoolbook(it)
                } ?: Observable.error(LeafException("未找到学科"))
            }
            .flatMap {
                schoolbook = it
                // The previous step emits only when subject is non-null, so the !! here rests on
                // that step.
                fetchSuiteQuestions(subject!!.id)
            }
            .flatMap { response ->
                parent.schoolbook = response.firstOrNull { it.id == schoolbook?.id }

                fetchStatistics()
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ statistics ->
                this.statistics.clear()
                this.statistics.addAll(statistics)
                recycleAdapter.setEnableLoadMore(true)
                // onPageLoaded stops the spinner; updateAdapter then installs the new data and
                // sets the footer state.
                onPageLoaded(true)
                updateAdapter(true, statistics)
                showEmptyView()
            }, { error ->
                swipeRefreshLayout.isRefreshing = false
                recycleAdapter.setEnableLoadMore(true)
                userBaseActivity.showError(error)
            })
    }

    private fun showEmptyView() {
        if (statistics.isEmpty()) {
            val inflater = userBaseActivity.layoutInflater
            // The RecyclerView's parent is passed only for layout params; attachToRoot is false
            // because the adapter adds the view itself.
            val view = inflater.inflate(R.layout.errorbag_teacher_empty_view, recyclerView.parent as ViewGroup, false)
            recycleAdapter.setEmptyView(view)
        }
    }

    private fun findSchoolbook(subject: Subject): Observable<Textbook> {
        // Emits nothing when the class has no schoolbook for the subject, so the concat in
        // resolveSchoolbook moves on to the server.
        return clazz.findSchoolbook(subject)?.let { Observable.just(it) } ?: Observable.empty()
    }

    // 已有教材直接用，否则先取班级的教材，没有再向服务器查询
    private fun resolveSchoolbook(subject: Subject): Observable<Textbook> {
        // concat subscribes to the server request only after findSchoolbook completes empty, and
        // take(1) stops after the first textbook, so no request is made when the class already has
        // one.
        val schoolbook = this.schoolbook
            ?: return Observable.concat(findSchoolbook(subject), fetchSchoolbookFromServer(subject)).take(1)

        return Observable.just(schoolbook)
    }

    private fun fetchSchoolbookFromServer(subject: Subject): Observable<Textbook> {
        val request = SchoolbookListRequest()
        request.prepare()
        request.setSubject(subject)
        return userBaseActivity.request(request)
                .map { response ->
                    response.firstOrNull {
                        // A schoolbook whose gradeCode matches the class is preferred; otherwise
                        // the first is used, and first() throws on an empty list, which turns into
                        // an error in the chain.
                        it.gradeCode == clazz.gradeCode
                    } ?: response.first()
                }
    }

    fun fetchTeacherShips(): Observable<ArrayList<Teachership>> {
        val request = ClazzTeachershipsRequest()
        request.setEndpoint()
        request.setClazz(clazz)
        return userBaseActivity.request(request)
    }

    fun fetchSuiteQuestions(subjectId: Long): Observable<ArrayList<Schoolbook>> {
        val request = SubjectSchoolbookListRequest()
        request.setPath()
        request.setSubject(subjectId)
        return userBaseActivity.request(request)
    }

    fun fetchStatistics(keyword: String? = null): Observable<ArrayList<QuestionStatistic>> {
        val statisticRequest = StatisticRequest()
        statisticRequest.initEndpoint()
        statisticRequest.setClazz(clazz)
        // Throws if schoolbook was never resolved, as happens when load-more runs before any
        // refresh has succeeded.
        statisticRequest.setSubject(schoolbook!!.subject.id)
        statisticRequest.setSchoolbook(schoolbook)
        statisticRequest.setQuestionType(questionType)
        statisticRequest.setSourceType(sourceType)
        // The limit is the same HomeworkListFragment.pageSize that updateAdapter compares against
        // to detect the last page.
        statisticRequest.setLimit(HomeworkListFragment.pageSize)
        //筛选项
        statisticRequest.setPublisher(publisher)
        statisticRequest.setTextbook(textbook)
        statisticRequest.setPage(pageSize)
        statisticRequest.setPerPage(perPage)
        statisticRequest.setGrade(grade)
        statisticRequest.setOrderBy(orderBy)
        statisticRequest.setKeyword(keyword)

        return userBaseActivity.request(statisticRequest)
    }

    fun loadSuite(statistic: QuestionStatistic) {
        val suiteRequest = SuiteRequest()
        suiteRequest.prepare()
        // Throws if the question has no suiteId.
        suiteRequest.withSuiteId(statistic.question.suiteId!!)
        userBaseActivity.request(suiteRequest)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    statistic.suite = response
                    recycleAdapter.notifyItemChanged(statistics.indexOf(statistic))
                }, { error ->
                    userBaseActivity.showError(error)
                })
    }

    private fun updateAdapter(isFreshRequest: Boolean, teacherShipArrayList: List<QuestionStatistic>?) {
        val length = teacherShipArrayList?.size ?: 0

        when {
            // A fresh load replaces the adapter data even when it is empty; a later page is
            // appended only if it has items.
            isFreshRequest -> recycleAdapter.setNewData(teacherShipArrayList)
            length > 0 -> recycleAdapter.addData(teacherShipArrayList!!)
        }
        //每次加载的数量
        //少于也是最后一页
        if (length < HomeworkListFragment.pageSize) {
            // On a fresh load the argument is true, which hides the end footer instead of showing
            // it.
            recycleAdapter.loadMoreEnd(isFreshRequest)
        } else {
            recycleAdapter.loadMoreComplete()
        }
    }

    private fun onPageLoaded(isFreshRequest: Boolean) {
        // Callers are already on the main thread after observeOn, so runOnUiThread runs this block
        // at once.
        userBaseActivity.runOnUiThread {
            swipeRefreshLayout.isRefreshing = false
            recycleAdapter.setEnableLoadMore(isFreshRequest)
            recycleAdapter.notifyDataSetChanged()
        }
    }
}

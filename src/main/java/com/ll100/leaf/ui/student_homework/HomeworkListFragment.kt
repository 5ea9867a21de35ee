/*
 * Shows a pull-to-refresh, paged list of workathon rows for one filter and optional subject, and
 * opens a matching activity when a courseware entry is tapped. reloadList fetches the first page
 * and replaces everything, while loadMore fetches the rows before the last loaded rowId and
 * appends them. Both build their request through buildRequest and share one disposable, so
 * starting either cancels any pending request. loadArguments must run before setupViews, and
 * course may only be assigned after setupViews, because requests need filter and the callbacks
 * need the lateinit adapter.
 */
package com.ll100.leaf.ui.student_homework

import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.annotation.VersionTag
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ll100.bang_english.R
import com.ll100.leaf.account.Courseware2
import com.ll100.leaf.account.HomeworkPaper
import com.ll100.leaf.account.WorkathonPapersRow
import com.ll100.leaf.api.request.WorkathonerInfoRequest
import com.ll100.leaf.model.Subject
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.widget.LoadMoreView
import com.ll100.leaf.utils.EventBusRegistrar
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import kotterknife.bindView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.intentFor

@VersionTag(R.layout.fragment_homework_list)
class HomeworkListFragment : BaseFragment(),
    SwipeRefreshLayout.OnRefreshListener,
    BaseQuickAdapter.RequestLoadMoreListener {

    lateinit var filter: String
    private var disposable: Disposable? = null
    /**
     * Kept in step with the adapter's rows: cleared and refilled on reload, appended to on each
     * loaded page.
     */
    val infos = mutableListOf<WorkathonPapersRow>()
    /**
     * Every assignment, even of the same subject, reloads at once and uses the adapter, so it must
     * come after setupViews.
     */
    var course: Subject? = null
        set(value) {
            field = value
            reloadList()
        }

    val recyclerView: RecyclerView by bindView(R.id.list)

    lateinit var workathonerRecycleAdapter: WorkathonCardAdapter
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.homework_swipe_refresh_layout)

    /**
     * Disposing the old subscription stops a late response, such as a page started before a
     * pull-to-refresh, from writing into infos after the newer request.
     */
    private fun cancelPending() {
        if (disposable?.isDisposed == false) {
            disposable?.dispose()
        }
    }

    private fun loadMore() {
        cancelPending()
        disposable = baseActivity().request(buildRequest {
            // When nothing is loaded yet the cursor is null, so the request carries no before-row
            // id.
            val workathonId = infos.lastOrNull()?.rowId
            it.setSubjectId(course?.id)
            it.setBeforeRowId(workathonId)
        })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                infos.addAll(it)
                updateAdapter(false, it)
            }, Consumer {
                workathonerRecycleAdapter.loadMoreFail()
                baseActivity().showError(it)
            })
    }

    private fun reloadList() {
        cancelPending()
        // Paging is switched off while the first page loads, so a scroll to the footer cannot
        // start loadMore against a list that is being replaced; both outcomes switch it back on.
        workathonerRecycleAdapter.setEnableLoadMore(false)
        disposable = baseActivity().request(buildRequest())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                // infos is cleared only after the new page arrives, so a failed refresh keeps the
                // rows already shown.
                infos.clear()
                infos.addAll(it)
                workathonerRecycleAdapter.setEnableLoadMore(true)
                finishRefresh(true)
                updateAdapter(true, it)
                showEmptyView()
            }, Consumer {
                swipeRefreshLayout.isRefreshing = false
                workathonerRecycleAdapter.setEnableLoadMore(true)
                baseActivity().showError(it)
            })
    }

    override fun onLoadMoreRequested() {
        loadMore()
    }

    override fun onRefresh() {
        reloadList()
    }

    /**
     * Wrapped in runOnUiThread so it can be called from any thread; it stops the spinner, sets
     * paging and redraws the whole list.
     */
    private fun finishRefresh(enabled: Boolean) {
        baseActivity().runOnUiThread {
            swipeRefreshLayout.isRefreshing = false
            workathonerRecycleAdapter.setEnableLoadMore(enabled)
            workathonerRecycleAdapter.notifyDataSetChanged()
        }
    }

    companion object {
        // rows requested per page
        var pageSize = 10

        fun newInstance(filter: String): HomeworkListFragment {
            return HomeworkListFragment().apply {
                arguments = bundleOf(
                    "filter" to filter
                )
            }
        }
    }

    override fun onDetach() {
        EventBus.getDefault().unregister(this)
        super.onDetach()
    }

    @Subscribe
    fun onEventMainThread(homeworkPaper: HomeworkPaper) {
        onRefresh()
    }

    override fun loadArguments() {
        EventBusRegistrar.registerIfNeeded(this)
        // Both the arguments bundle and its filter entry are required; a fragment not built
        // through newInstance fails here with a null-pointer exception.
        arguments!!.apply {
            filter = getString("filter")!!
        }
    }

    override fun setupViews() {
        recyclerView.layoutManager = LinearLayoutManager(activity)
        // Posting defers the first load until after this method has created the adapter further
        // down, which reloadList needs; the spinner is set by hand because a programmatic load
        // does not show it.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
        swipeRefreshLayout.setOnRefreshListener(this)
        workathonerRecycleAdapter = WorkathonCardAdapter(infos, { workathonInfo, homework -> openHomework(workathonInfo, homework) }, activity!!)
        workathonerRecycleAdapter.setLoadMoreView(LoadMoreView())
        workathonerRecycleAdapter.setOnLoadMoreListener(this, recyclerView)
        recyclerView.adapter = workathonerRecycleAdapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // canScrollVertically(-1) is false only at the top, so pull-to-refresh is enabled
                // just while the list is scrolled fully up.
                swipeRefreshLayout.isEnabled = !recyclerView.canScrollVertically(-1)
            }
        })
    }

    /**
     * Defaults are set first and the optional block runs last, so it can override any of them, as
     * loadMore does with the before-row id.
     */
    private fun buildRequest(block: ((WorkathonerInfoRequest) -> Unit)? = null): WorkathonerInfoRequest {
        val req = WorkathonerInfoRequest()
        req.initEndpoint()
        req.setFilter(filter)
        req.setLimit(pageSize)
        req.setSubjectId(course?.id)
        block?.invoke(req)
        return req
    }

    private fun updateAdapter(isClear: Boolean, list: List<WorkathonPapersRow>?) {
        val dataSize = list?.size ?: 0
        if (isClear) {
            workathonerRecycleAdapter.setNewData(list)
        } else {
            if (dataSize > 0) workathonerRecycleAdapter.addData(list!!)
        }
        // With pageSize 10, a page of 7 rows ends paging and a page of 10 leaves it open for
        // another request; a null list counts as 0 rows. loadMoreEnd receives true after a reload
        // and false after an appended page.
        if (dataSize < pageSize) {
            workathonerRecycleAdapter.loadMoreEnd(isClear)
        } else {
            workathonerRecycleAdapter.loadMoreComplete()
        }
    }

    fun openHomework(workathonerInfo: WorkathonPapersRow, homework3: Courseware2) {
        // The first matching type check decides the screen; each screen receives the row's
        // workathon, the courseware and the paper found by its id under the same three keys.
        if (homework3.isTestPaper()) {
            val intent = baseActivity().intentFor<TestPaperActivity>(
                "workathon3" to workathonerInfo.workathon,
                "homework3" to homework3,
                "homeworkPaper3" to workathonerInfo.findHomeworkPaper(homework3.id)
            )
            startActivity(intent)

        } else if (homework3.isListenText()) {
            val intent = baseActivity().intentFor<ListenTextActivity>(
                "workathon3" to workathonerInfo.workathon,
                "homework3" to homework3,
                "homeworkPaper3" to workathonerInfo.findHomeworkPaper(homework3.id)
            )
            startActivity(intent)

        } else if (homework3.isReference()) {
            val intent = baseActivity().intentFor<ReferenceActivity>(
                "workathon3" to workathonerInfo.workathon,
                "homework3" to homework3,
                "homeworkPaper3" to workathonerInfo.findHomeworkPaper(homework3.id)
            )
            startActivity(intent)

        } else if (homework3.isRepeatText()) {
            val intent = baseActivity().intentFor<SpeakablePreviewRepeatTextActivity>(
                "workathon3" to workathonerInfo.workathon,
                "homework3" to homework3,
                "homeworkPaper3" to workathonerInfo.findHomeworkPaper(homework3.id)
            )
            startActivity(intent)

        } else if (homework3.isSpeechText()) {
            val intent = baseActivity().intentFor<SpeakablePreviewSpeechActivity>(
                "workathon3" to workathonerInfo.workathon,
                "homework3" to homework3,
                "homeworkPaper3" to workathonerInfo.findHomeworkPaper(homework3.id)
            )
            startActivity(intent)

        } else {
            baseActivity().showMessage("暂不支持此类型作业!")
        }
    }

    fun showEmptyView() {
        // 自定义空数据视图
        if (infos.isEmpty()) {
            val view = baseActivity().layoutInflater.inflate(R.layout.homework_empty_view, recyclerView.parent as ViewGroup, false)
            workathonerRecycleAdapter.setEmptyView(view)
        }
    }
}

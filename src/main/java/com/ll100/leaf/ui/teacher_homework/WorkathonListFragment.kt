/*
 * Shows a paged list of workathon stats rows for a filter taken from the fragment arguments, with
 * pull-to-refresh and load-more. A refresh fetches the first page and replaces the held rows.
 * Load-more asks for rows before the last held rowId and appends them. Only one request is kept at
 * a time, because each new request disposes the previous one. Published and updated events from
 * EventBus start a full refresh. Registration happens in readArguments and is undone in onDestroy.
 */
package com.ll100.leaf.ui.teacher_homework

import android.os.Bundle
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.annotation.VersionTag
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ll100.bang_english.R
import com.ll100.leaf.account.Courseware2
import com.ll100.leaf.account.Workathon
import com.ll100.leaf.account.WorkathonStatsRow
import com.ll100.leaf.api.request.WorkathonInfoListRequest
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.widget.LoadMoreView
import com.ll100.leaf.ui.student_homework.HomeworkListFragment
import com.ll100.leaf.utils.EventBusRegistrar
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotterknife.bindView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.internals.AnkoInternals

@VersionTag(R.layout.fragment_homework_list)
class WorkathonListFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener {

    val recyclerView by bindView<RecyclerView>(R.id.list)
    val swipeRefreshLayout by bindView<SwipeRefreshLayout>(R.id.homework_swipe_refresh_layout)
    lateinit var workathonRecycleAdapter: WorkathonCardAdapter
    private var filter: String? = null
    private var disposable: Disposable? = null
    val workathons = ArrayList<WorkathonStatsRow>()

    override fun readArguments() {
        EventBusRegistrar.registerIfNeeded(this)
        // Requires arguments set through newInstance; the filter itself may be null.
        filter = arguments!!.getString("filter")
    }

    override fun setupViews() {
        recyclerView.layoutManager = LinearLayoutManager(activity)
        // refreshOnStart posts its work, so onRefresh runs only after this method has assigned
        // workathonRecycleAdapter below.
        refreshOnStart()
        swipeRefreshLayout.setOnRefreshListener(this)
        workathonRecycleAdapter = WorkathonCardAdapter(workathons, { workathon, homework -> openHomeworkMain(workathon, homework) }, this.baseActivity())
        workathonRecycleAdapter.setLoadMoreView(LoadMoreView())
        workathonRecycleAdapter.setOnLoadMoreListener(this, recyclerView)
        recyclerView.adapter = workathonRecycleAdapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Pull-to-refresh is allowed only while the list is at its top, where it cannot
                // scroll further up.
                swipeRefreshLayout.isEnabled = !recyclerView.canScrollVertically(-1)
            }
        })
    }

    fun showEmptyView() {
        if (workathons.isEmpty()) {
            // The parent supplies layout params, and the view is not attached because the adapter
            // places it.
            val view = baseActivity().layoutInflater.inflate(R.layout.workathon_empty_view, recyclerView.parent as ViewGroup, false)
            workathonRecycleAdapter.setEmptyView(view)
        }
    }

    override fun onRefresh() {
        // Any pending page request is dropped and load-more is paused, so a page from the old list
        // cannot be appended during the refresh.
        cancelRequest()
        workathonRecycleAdapter.setEnableLoadMore(false)
        disposable = baseActivity().request(createQuery(null)).observeOn(AndroidSchedulers.mainThread()).subscribe({ works ->
            workathons.clear()
            workathons.addAll(works)
            workathonRecycleAdapter.setEnableLoadMore(true)
            finishRefresh(true)
            renderWorkathons(true, works)
            // The empty view is set only when the first page comes back with no rows.
            showEmptyView()
        }, {
            error ->
            swipeRefreshLayout.isRefreshing = false
            workathonRecycleAdapter.setEnableLoadMore(true)
            baseActivity().showError(error)
        })
    }

    override fun onLoadMoreRequested() {
        loadWorkathons()
    }

    @Subscribe
    fun onEventMainThread(event: WorkathonPublishedEvent) {
        // View.post inside refreshOnStart runs the refresh on the main thread, whichever thread
        // delivers the event.
        refreshOnStart()
    }

    @Subscribe
    fun onEventMainThread(workathonPublished: WorkathonUpdatedEvent) {
        refreshOnStart()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * finishRefresh stops the spinner, sets load-more to the given flag and redraws on the UI
     * thread.
     */
    private fun finishRefresh(isrefresh: Boolean) {
        baseActivity().runOnUiThread {
            swipeRefreshLayout.isRefreshing = false
            workathonRecycleAdapter.setEnableLoadMore(isrefresh)
            workathonRecycleAdapter.notifyDataSetChanged()
        }
    }

    private fun refreshOnStart() {
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    private fun loadWorkathons() {
        cancelRequest()
        // The next page is the set of rows before the last held rowId; with no rows held, null is
        // passed.
        disposable = baseActivity().request(createQuery({ query -> query.setBeforeRowId(workathons?.lastOrNull()?.rowId)})).observeOn(AndroidSchedulers.mainThread()).subscribe({ works ->
            workathons.addAll(works)
            renderWorkathons(false, works)
        }, {
            error ->
            workathonRecycleAdapter.loadMoreFail()
            baseActivity().showError(error)
        })
    }

    private fun cancelRequest() {
        disposable?.run {
            if (!isDisposed) {
                dispose()
            }
        }
    }

    /**
     * A refresh replaces the adapter data, and a later page is appended only when it has rows. A
     * page smaller than HomeworkListFragment.pageSize ends paging. For example, if that size is
     * 10, a batch of 7 rows calls loadMoreEnd and a batch of 10 calls loadMoreComplete. On a
     * refresh, loadMoreEnd receives true.
     */
    private fun renderWorkathons(isRefreshScene: Boolean, newlyWorkathons: ArrayList<WorkathonStatsRow>?) {
        val newWorkathonSize = newlyWorkathons?.size ?: 0
        if (isRefreshScene) {
            workathonRecycleAdapter.setNewData(newlyWorkathons)
        } else if (newWorkathonSize > 0) {
            workathonRecycleAdapter.addData(newlyWorkathons!!)
        }
        if (newWorkathonSize < HomeworkListFragment.pageSize) {
            workathonRecycleAdapter.loadMoreEnd(isRefreshScene)
        } else {
            workathonRecycleAdapter.loadMoreComplete()
        }
    }

    /**
     * Every request gets the path, the current filter and the page limit. The optional block then
     * adjusts it, as loadWorkathons does with the before-row id.
     */
    private fun createQuery(block: ((WorkathonInfoListRequest) -> Unit)?): WorkathonInfoListRequest {
        return WorkathonInfoListRequest().apply {
            setPath()
            setFilter(this@WorkathonListFragment.filter)
            setLimit(pageSize)
            if (block != null) {
                block(this)
            }
        }
    }

    fun openHomeworkMain(workathon: Workathon, homework: Courseware2) {
        // HomeworkMainActivity receives the whole workathon and only the id of the chosen
        // courseware.
        startActivity(AnkoInternals.createIntent(baseActivity(), HomeworkMainActivity::class.java, arrayOf("workathon" to workathon, "homeworkId" to homework.id)))
    }

    companion object {
        private val pageSize = 10
        fun newInstance(filter: String?): WorkathonListFragment {
            val fragment = WorkathonListFragment()
            val bundle = Bundle()
            // The filter is stored under the "filter" key that readArguments reads.
            bundle.putSerializable("filter", filter)
            fragment.arguments = bundle
            return fragment
        }
    }
}

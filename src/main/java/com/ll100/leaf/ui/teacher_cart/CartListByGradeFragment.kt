/*
 * Shows a paged, pull-to-refresh list of papers for one grade, subject and filter. onReady reads
 * the fragment arguments, wires the swipe layout and the adapter, then posts the first load. A
 * refresh or a paper-created event reloads page one. The adapter's load-more callback fetches the
 * next page, using the last loaded paper's rowId as the cursor. Both fetches update `items` and
 * share one `disposable`, so starting a request cancels any request still in flight, and
 * applyItems uses the page size to decide whether more pages are offered.
 */
package com.ll100.leaf.ui.teacher_cart

import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import app.annotation.VersionTag
import com.ll100.bang_english.R
import com.ll100.leaf.client.TestPaperListRequest
import com.ll100.leaf.model.Grade
import com.ll100.leaf.model.Paper
import com.ll100.leaf.model.Subject
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.widget.LoadMoreView
import com.ll100.leaf.utils.EventBusRegistrar
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotterknife.bindView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

@VersionTag(R.layout.fragment_cart_list_grade)
class CartListByGradeFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener {
    /**
     * Holds the single in-flight request so cancelPendingRequest can dispose it before a new one
     * starts.
     */
    private var disposable: Disposable? = null
    lateinit var cartListByGradeRecycleAdapter: CartTestPaperAdapter
    lateinit var grade: Grade
    /**
     * The papers loaded so far; its last element gives the next-page cursor and its emptiness
     * decides whether the empty view is shown.
     */
    var items:MutableList<Paper> = mutableListOf()
    lateinit var subject: Subject
    lateinit var filter: String

    companion object {
        // A page shorter than this means no more pages are left
        private var pageSize = 10

        /**
         * Grade and subject go into the bundle as Serializable values, because onReady casts them
         * back with getSerializable.
         */
        fun create(grade: Grade, filter: String, subject: Subject): CartListByGradeFragment {
            val fragment = CartListByGradeFragment()
            val bundle = bundleOf("grade" to grade, "filter" to filter, "subject" to subject)
            fragment.arguments = bundle
            return fragment
        }
    }

    private fun fetchFirstPage() {
        cancelPendingRequest()
        // Load-more is off while page one loads so the adapter cannot request a next page against
        // stale items; both callbacks turn it back on.
        cartListByGradeRecycleAdapter.setEnableLoadMore(false)

        val request = TestPaperListRequest()
        request.initEndpoint()
        request.setSubject(subject)
        request.setType(filter)
        // A grade id of 0 sends the request without any grade.
        if (grade.id != 0L) {
            request.setGrade(grade)
        }
        disposable = baseActivity.request(request).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ body ->
                    items.clear()
                    items.addAll(body)
                    cartListByGradeRecycleAdapter.setEnableLoadMore(true)
                    finishRefresh(true)
                    applyItems(true, body)
                    updateEmptyView()
                }, { throwable ->
                    swipeRefreshLayout.isRefreshing = false
                    cartListByGradeRecycleAdapter.setEnableLoadMore(true)
                    baseActivity.showError(throwable) })
    }

    /**
     * With isInit the adapter data is replaced even by an empty or null page; otherwise only a
     * non-empty page is appended. For example, with pageSize 10, a page of 7 calls loadMoreEnd and
     * paging stops, while a page of 10 calls loadMoreComplete so the next scroll asks again.
     */
    private fun applyItems(isInit: Boolean, items: ArrayList<Paper>?) {
        val size = (items?.size ?: 0)
        if (isInit) {
            cartListByGradeRecycleAdapter.setNewData(items)
        } else if (size > 0) {
            cartListByGradeRecycleAdapter.addData(items!!)
        }
        if (size < pageSize) {
            cartListByGradeRecycleAdapter.loadMoreEnd(isInit)
        } else {
            cartListByGradeRecycleAdapter.loadMoreComplete()
        }
    }

    /**
     * Disposing drops the earlier request's result so it cannot overwrite the list after a newer
     * request has started.
     */
    private fun cancelPendingRequest() {
        disposable?.let {
            if (!it.isDisposed) it.dispose()
        }
    }

    private fun fetchNextPage() {
        cancelPendingRequest()
        // Null when nothing is loaded; no before-cursor is then set and the request matches the
        // first-page query.
        val lastPaper: Paper? = items.lastOrNull()
        val request = TestPaperListRequest()
        request.initEndpoint()
        if (grade.id != 0L) {
            request.setGrade(grade)
        }
        request.setSubject(subject)
        request.setType(filter)
        lastPaper?.let {
            request.setBeforeRowId(it.rowId)
        }
        disposable = baseActivity.request(request).observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { body ->
                    items.addAll(body)
                    applyItems(false, body)
                },
                { throwable ->
                    cartListByGradeRecycleAdapter.loadMoreFail()
                    baseActivity.showError(throwable)
                })
    }

    override fun onLoadMoreRequested() {
        fetchNextPage()
    }

    override fun onRefresh() {
        fetchFirstPage()
    }

    override fun onDestroy() {
        // Pairs with the registerIfNeeded call in onReady.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * A newly created paper triggers a full reload from page one.
     */
    @Subscribe
    fun onEventMainThread(testPaperCreated: TestPaperCreatedEvent) {
        fetchFirstPage()
    }

    override fun onReady() {
        EventBusRegistrar.registerIfNeeded(this)
        // These non-null assertions throw if the fragment was not built through create.
        grade = arguments!!.getSerializable("grade") as Grade
        subject = arguments!!.getSerializable("subject") as Subject
        filter = arguments!!.getString("filter")!!

        recyclerView.layoutManager = LinearLayoutManager(baseActivity)
        swipeRefreshLayout.setOnRefreshListener(this)
        // The posted block runs after onReady returns, so the lateinit adapter assigned below is
        // set before fetchFirstPage uses it.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            fetchFirstPage()
        }

        cartListByGradeRecycleAdapter = CartTestPaperAdapter(items, baseActivity, userProfile, subject)
        cartListByGradeRecycleAdapter.setLoadMoreView(LoadMoreView())
        cartListByGradeRecycleAdapter.setOnLoadMoreListener(this, recyclerView)
        recyclerView.adapter = cartListByGradeRecycleAdapter
    }

    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)
    val recyclerView: RecyclerView by bindView(R.id.list)

    private fun finishRefresh(loadMoreEnabled: Boolean) {
        baseActivity.runOnUiThread {
            swipeRefreshLayout.isRefreshing = false
            cartListByGradeRecycleAdapter.setEnableLoadMore(loadMoreEnabled)
            cartListByGradeRecycleAdapter.notifyDataSetChanged()
        }
    }

    fun updateEmptyView()
    {
        // The empty view is set only when no papers are loaded; a non-empty result leaves any
        // earlier empty view as it is.
        if (items.isEmpty()) {
            val inflater = baseActivity.layoutInflater
            val emptyContainer = recyclerView.getParent() as ViewGroup
            val emptyView = inflater.inflate(R.layout.cart_empty_view, emptyContainer, false)
            cartListByGradeRecycleAdapter.setEmptyView(emptyView)
        }
    }
}

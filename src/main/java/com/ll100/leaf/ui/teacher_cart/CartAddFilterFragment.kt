/*
 * Shows a paged, pull-to-refresh list of questions that a teacher can add to a cart. The list is
 * filtered by the tab index given at creation: knowledges for 0, unit and category for 1, and
 * courseware for 2. A refresh fetches one page of question interpretations, then fetches the
 * suites behind any questions that belong to one, and rebuilds cartItems through buildCartItems.
 * Load-more appends the next page, using the last loaded rowId as the cursor. Filters arrive
 * through onActivityResult and start a new refresh, and one disposable holds whichever request is
 * running.
 */
package com.ll100.leaf.ui.teacher_cart

import android.content.Intent
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.annotation.VersionTag
import com.ll100.bang_english.R
import com.ll100.leaf.client.QuestionBoxListRequest
import com.ll100.leaf.client.TeacherSuiteBoxes
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.CoursewareUnits
import com.ll100.leaf.model.Knowledge
import com.ll100.leaf.model.QuestionCategory
import com.ll100.leaf.model.QuestionInterpretation
import com.ll100.leaf.model.Subject
import com.ll100.leaf.model.SuiteInterpretation
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.Unit2
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.widget.LoadMoreView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import kotterknife.bindView

@VersionTag(R.layout.fragment_cart_add_filter)
class CartAddFilterFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener, com.chad.library.adapter.base.BaseQuickAdapter.RequestLoadMoreListener {

    /**
     * Tab index read from the arguments in initView. It selects both the filter that must be set
     * before loading and the filter sent with each request.
     */
    private var position: Int = 0
    /**
     * The filter properties have private setters and are assigned only in onActivityResult.
     */
    var unit: Unit2? = null
        private set
    var unitModule: CoursewareUnits? = null
        private set
    var category: QuestionCategory? = null
        private set
    var courseware: Courseware2? = null
        private set

    /**
     * Holds the single running request. onRefresh, onLoadMoreRequested and onDestroyView each
     * cancel it before going on.
     */
    private var disposable: Disposable? = null
    private var lastPageSize = 0
    lateinit var schoolbook: Textbook
    lateinit var cartAddFilterRecycleAdapter: CartAddListAdapter

    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)
    val recyclerView: RecyclerView by bindView(R.id.recyclerview)

    var knowledges: List<Knowledge> = arrayListOf()
        private set
    val questionInterpretations: MutableList<QuestionInterpretation> = arrayListOf()
    var suiteInterpretations: List<SuiteInterpretation> = arrayListOf()
    val cartItems: MutableList<CartItem> = arrayListOf()

    companion object {
        // Result code that onActivityResult requires before it reads the filter extras.
        var RESULT_CODE = 120
            private set
        private var PAGE_SIZE = 10

        // Textbook and Subject are stored as Serializable values, which initView casts back.
        fun newInstance(position: Int, schoolbook: Textbook, subject: Subject): CartAddFilterFragment {
            return CartAddFilterFragment().apply {
                arguments = bundleOf(
                        Pair("position", position),
                        Pair("schoolbook", schoolbook),
                        Pair("subject", subject))
            }
        }
    }

    /**
     * Does nothing when no request has been started or the last one has already ended.
     */
    private fun cancelDisposable() {
        disposable?.apply {
            if (!isDisposed) dispose()
        }
    }

    private fun startRefresh() {
        // Posting defers onRefresh until the current initView call has finished. This matters
        // because initView calls startRefresh before it assigns the lateinit adapter that
        // onRefresh uses.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    private fun finishLoading(hasMore: Boolean) {
        // Runs on the UI thread, so it can be called from any thread.
        getBaseActivity().runOnUiThread {
            swipeRefreshLayout.isRefreshing = false
            cartAddFilterRecycleAdapter.setEnableLoadMore(hasMore)
            cartAddFilterRecycleAdapter.notifyDataSetChanged()
        }
    }

    /**
     * A refresh passes true, which hands cartItems to the adapter as its new data. Load-more
     * passes false, which replaces the data only when there are items.
     */
    private fun updateItems(hasMore: Boolean) {
        val size = cartItems.size

        if (hasMore) {
            cartAddFilterRecycleAdapter.setNewData(cartItems)
        } else if (size > 0) {
            cartAddFilterRecycleAdapter.replaceData(cartItems as Collection<CartItem>)
        }

        // When the last page held fewer than PAGE_SIZE (10) items there is no further page. For
        // example, a page of 7 ends paging, while a full page leaves load-more enabled.
        if (lastPageSize < PAGE_SIZE) {
            cartAddFilterRecycleAdapter.loadMoreEnd(hasMore)
        } else {
            cartAddFilterRecycleAdapter.loadMoreComplete()
        }
    }

    fun showCartEmptyView() {
        // Only when the refresh returned no questions, the initial filter empty view is swapped
        // for the cart empty view.
        if (questionInterpretations.isEmpty()) {
            val emptyView = getBaseActivity().layoutInflater.inflate(R.layout.cart_empty_view, recyclerView.parent as ViewGroup, false)
            cartAddFilterRecycleAdapter.setEmptyView(emptyView)
        }
    }

    override fun onRefresh() {
        cancelDisposable()
        cartAddFilterRecycleAdapter.setEnableLoadMore(false)

        // Load only once the filter for the current tab has been set
        val shouldLoad = when (position) {
            0 -> knowledges.isNotEmpty()
            1 -> unit != null
            2 -> courseware != null
            else -> true
        }

        if (!shouldLoad) {
            swipeRefreshLayout.isRefreshing = false
            return
        }

        disposable = fetchInterpretations().flatMap(Function<List<QuestionInterpretation>, Observable<ArrayList<SuiteInterpretation>>> { interpretations ->
            questionInterpretations.clear()
            questionInterpretations.addAll(interpretations)
            // Questions without a suiteId are standalone and are dropped here. When none remain,
            // an empty list is emitted so that subscribe still rebuilds the items.
            val suiteIds = interpretations.map { it.question.suiteId }.filterNotNull()
            if (suiteIds.isNotEmpty()) {
                fetchSuiteInterpretations(suiteIds)
            } else {
                Observable.just(arrayListOf<SuiteInterpretation>())
            }
        })
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(Action {
                    // Stops the spinner after both success and error.
                    swipeRefreshLayout.isRefreshing = false
                })
                .subscribe(Consumer<List<SuiteInterpretation>> { suiteInterpretations ->
                    this.suiteInterpretations = suiteInterpretations
                    // A refresh replaces the whole list, while load-more appends to
                    // questionInterpretations before the list is rebuilt.
                    cartItems.clear()
                    cartItems.addAll(buildCartItems())
                    // After a refresh only the first page is held, so its count becomes
                    // lastPageSize.
                    lastPageSize = questionInterpretations.size

                    cartAddFilterRecycleAdapter.setEnableLoadMore(true)
                    finishLoading(true)
                    updateItems(true)
                    showCartEmptyView()
                }, Consumer<Throwable> { exception ->
                    cartAddFilterRecycleAdapter.setEnableLoadMore(true)
                    getBaseActivity().showError(exception)
                })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A result without data leaves the filters and the list unchanged.
        if (data == null) return

        if (resultCode == RESULT_CODE) {
            // The safe casts give null when an extra is missing, which clears that filter.
            this.unit = data.getSerializableExtra("unit") as? Unit2
            // This hard cast requires every result to carry a schoolbook.
            this.schoolbook = data.getSerializableExtra("schoolbook") as Textbook
            val filterKnowledges = data.getSerializableExtra("knowledges")
            // Knowledges stay as they were when the extra is absent, unlike the other filters.
            if (filterKnowledges != null) {
                this.knowledges = filterKnowledges as List<Knowledge>
            }
            this.category = data.getSerializableExtra("category") as? QuestionCategory
            this.unitModule = data.getSerializableExtra("unitModule") as? CoursewareUnits
            this.courseware = data.getSerializableExtra("courseware") as? Courseware2
            startRefresh()
        }
    }

    override fun initView() {
        super.initView()
        // The non-null assertions require the fragment to be created through newInstance.
        schoolbook = arguments!!.getSerializable("schoolbook") as Textbook
        val subject = arguments!!.getSerializable("subject") as Subject
        this.position = arguments!!.getInt("position", 0)

        recyclerView.layoutManager = LinearLayoutManager(getBaseActivity())
        swipeRefreshLayout.setOnRefreshListener(this)
        startRefresh()

        cartAddFilterRecycleAdapter = CartAddListAdapter(cartItems, getBaseActivity())
        cartAddFilterRecycleAdapter.setLoadMoreView(LoadMoreView())
        cartAddFilterRecycleAdapter.setOnLoadMoreListener(this, recyclerView)
        // While nothing is loaded, the filter empty view is shown. showCartEmptyView replaces it
        // after a refresh that finds no questions.
        if (cartItems.isEmpty()) {
            val emptyView = getBaseActivity().layoutInflater.inflate(R.layout.filter_empty_view, recyclerView.parent as ViewGroup, false)
            cartAddFilterRecycleAdapter.setEmptyView(emptyView)
        }
        recyclerView.adapter = cartAddFilterRecycleAdapter
    }

    /**
     * Builds one CartItem per loaded interpretation, in order. For a question with suiteId 5, the
     * item takes suite 5's questions and its explanations. If no fetched suite matches, the suite,
     * suiteDetail and questions are left empty or null.
     */
    fun buildCartItems(): List<CartItem> {
        val interpretations = arrayListOf<CartItem>()
        for (interp in questionInterpretations) {
            val question = interp.question

            if (question.suiteId != null) {
                val cartItem = CartItem()
                cartItem.questions = mutableListOf(question)
                val suite = suiteInterpretations.firstOrNull { it.suite.id == question.suiteId }
                cartItem.suite = suite?.suite
                cartItem.questions = suite?.questions ?: arrayListOf()
                val itp = suite?.interpretation
                cartItem.explanations = itp?.detailsById(cartItem.questions) ?: arrayListOf()
                // The non-null assertion holds because itp can only be non-null when suite was
                // found.
                cartItem.suiteDetail = itp?.findSuiteDetail(suite!!.suite)
                interpretations.add(cartItem)
            } else {
                val cartItem = CartItem()
                cartItem.questions = mutableListOf(question)
                // A standalone question's explanations come from its own interpretation.
                cartItem.explanations = interp.interpretation.detailsById(cartItem.questions)
                interpretations.add(cartItem)
            }
        }
        return interpretations
    }

    /**
     * With no beforeRowId the first page is requested. Otherwise the request asks for rows before
     * that id, with the page size capped at PAGE_SIZE.
     */
    fun fetchInterpretations(beforeRowId: String? = null): Observable<ArrayList<QuestionInterpretation>> {
        val request = QuestionBoxListRequest()
        // The endpoint is set before any with* call adds parameters to the request.
        request.initEndpoint()
        request.withSchoolbook(schoolbook)
        request.withPrimary(true)
        request.withLimit(PAGE_SIZE)
        request.setBeforeRowId(beforeRowId)

        // Only the filters belonging to the current tab are added, so switching tabs never mixes
        // filters.
        when (position) {
            0 -> request.withKnowledges(knowledges)
            1 -> {
                request.withUnitTags(unit)
                request.withCategory(category)
            }
            2 -> request.withCourseware(courseware)
        }
        return getBaseActivity().request(request)
    }

    /**
     * Sends every suite id in one request.
     */
    private fun fetchSuiteInterpretations(ids: List<Long>): Observable<ArrayList<SuiteInterpretation>> {
        val suiteRequest = TeacherSuiteBoxes()
        suiteRequest.withEndpoint()
        suiteRequest.addSuiteIds(ids)
        return this.getBaseActivity().request(suiteRequest)
    }

    override fun onLoadMoreRequested() {
        cancelDisposable()
        // The rowId of the last loaded interpretation is the cursor for the next page.
        val since = questionInterpretations.last().rowId
        disposable = fetchInterpretations(since).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<List<QuestionInterpretation>> { interpretations ->
            questionInterpretations.addAll(interpretations)
            // This page's own count decides, in updateItems, whether paging ends.
            lastPageSize = interpretations.size
            // The whole item list is rebuilt rather than appended to. Load-more does not fetch
            // suites again, so new suite questions are matched only against the suites loaded by
            // the last refresh.
            cartItems.clear()
            cartItems.addAll(buildCartItems())
            updateItems(false)
        }, Consumer<Throwable> { exception ->
            cartAddFilterRecycleAdapter.loadMoreFail()
            getBaseActivity().showError(exception)
        })
    }

    override fun onDestroyView() {
        // Cancelling here keeps callbacks from touching views after they are destroyed.
        cancelDisposable()
        super.onDestroyView()
    }

}

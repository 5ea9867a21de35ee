/*
 * Shows the signed-in account's member details. One part is a list of subjects with membership
 * info, the other a list of orders. onReady wires up pull-to-refresh and starts a first refresh.
 * onRefresh loads subjects and orders together and copies them into the shared subjects and orders
 * lists, then bindViews builds fresh adapters from those lists.
 */
package com.ll100.leaf.ui.student_me

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.annotation.VersionTag
import kotterknife.bindView
import com.ll100.bang_english.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.MemberSubscriptionsRequest
import com.ll100.leaf.model.MemberOrder
import com.ll100.leaf.model.Subject
import com.ll100.leaf.model.UserProfile
import com.ll100.leaf.ui.teacher_homework.LastItemHidingDividerDecoration
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import org.greenrobot.eventbus.Subscribe

@VersionTag(R.layout.activity_vip_expiration_date)
class MemberInfoActivity : AccountActivity(), SwipeRefreshLayout.OnRefreshListener {

    val subscriptionsRecycle: RecyclerView by bindView(R.id.vip_achieve_list)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)
    val orderListLayout: LinearLayout by bindView(R.id.order_layout)
    val memberInfoRecyclerView: RecyclerView by bindView(R.id.member_date_recycle)
    private var orderAdapter: OrderListAdapter? = null
    /**
     * subjects and orders are written only by onRefresh's zip function and read by bindViews. They
     * are cleared and refilled, never replaced.
     */
    val subjects= mutableListOf<Subject>()
    val orders = mutableListOf<MemberOrder>()

    @Subscribe
    fun onEventMainThread(account: UserProfile) {

    }

    /**
     * Returns subjects from session.subjectsCache through getOrRequestDefault, not orders.
     */
    private fun getOrdersRequest(): Observable<ArrayList<Subject>> {
        return session.subjectsCache.getOrRequestDefault()
    }

    override fun onReady(savedInstanceState: Bundle?) {
        setToolbarTitle( "账户详情")
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))

        subscriptionsRecycle.addItemDecoration(LastItemHidingDividerDecoration(this, 1))
        swipeRefreshLayout.setOnRefreshListener(this)
        // post defers the first load until the layout has run. onRefresh is called directly with
        // the spinner off, so the first load shows no refresh indicator.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = false
            onRefresh()
        }
    }

    override fun onRefresh() {
        // zip waits for one emission from each source before running the function. If either
        // request fails, the lists are left unchanged and showError runs instead of bindViews.
        Observable.zip(this.getOrdersRequest().observeOn(AndroidSchedulers.mainThread()),
            loadOrders().observeOn(AndroidSchedulers.mainThread()),
            BiFunction<List<Subject>, List<MemberOrder>, Boolean> { subjects, orders ->
                run {
                    this.subjects.clear()
                    this.subjects.addAll(subjects)
                    this.orders.clear()
                    this.orders.addAll(orders)
                }
            })
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                // doFinally stops the spinner after both success and error.
                swipeRefreshLayout.isRefreshing = false
            }
            .subscribe(Consumer<Any> { bindViews() },
                Consumer<Throwable> { this.showError(it) }
            )
    }

    fun bindViews() {
        // With no orders, the whole order section is hidden rather than showing an empty list.
        if (orders.isEmpty()) {
            orderListLayout.visibility = View.GONE
        } else {
            orderListLayout.visibility = View.VISIBLE
        }
        orderAdapter = OrderListAdapter(this.orders, this)
        // Vertical scrolling is turned off for this list, so it does not scroll by itself.
        subscriptionsRecycle.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }
        subscriptionsRecycle.adapter = orderAdapter

        val adapter = SubjectMemberAdapter(this.subjects, this.requireAccount())
        memberInfoRecyclerView.adapter = adapter
        memberInfoRecyclerView.layoutManager = LinearLayoutManager(this)
    }

    /**
     * The request is configured with initEndpoint and then excludePending before request turns it
     * into an Observable.
     */
    fun loadOrders(): Observable<ArrayList<MemberOrder>> {
        val r = MemberSubscriptionsRequest()
        r.initEndpoint()
        r.excludePending()
        return request(r)
    }
}

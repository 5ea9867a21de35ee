/*
 * Lists a class's teachers with the subject each teaches; the list is read-only, with no taps or
 * menu actions. It keeps one list shared with the adapter, posts the first load onto the refresh
 * layout, and on pull-to-refresh reloads and replaces the rows in place.
 */
package com.ll100.leaf.ui.common.school

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.annotation.VersionTag
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_english.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.ClazzTeachershipsRequest
import com.ll100.leaf.model.SchoolClass
import com.ll100.leaf.model.Teachership
import com.ll100.leaf.ui.teacher_homework.LastItemHidingDividerDecoration
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import kotterknife.bindView

/**
 * The teachers of a class (extra "clazz"), each with the subject they teach there.
 */
@VersionTag(R.layout.activity_teacher_list)
class TeacherListActivity : AccountActivity(), SwipeRefreshLayout.OnRefreshListener {

    lateinit var clazz: SchoolClass
    /**
     * The adapter keeps this same instance, so updates go through clear and addAll followed by
     * notifyDataSetChanged.
     */
    private val teacherships = ArrayList<Teachership>()
    private lateinit var adapter: TeachershipAdapter

    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.teacher_list_refresh)
    val recyclerView: RecyclerView by bindView(R.id.teacher_list_recycler)
    val emptyView: TextView by bindView(R.id.teacher_list_empty)

    override fun onReady(savedInstanceState: Bundle?) {
        super.onReady(savedInstanceState)
        clazz = intent.getSerializableExtra("clazz") as SchoolClass
        setToolbarTitle("老师列表")

        adapter = TeachershipAdapter(teacherships)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addItemDecoration(LastItemHidingDividerDecoration(this, 1))
        recyclerView.adapter = adapter

        swipeRefreshLayout.setOnRefreshListener(this)
        // Shows the spinner and starts the first load after layout; the listener only covers pulls
        // made by the user.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    /**
     * doFinally stops the spinner on both outcomes. A failure keeps the previous rows and shows
     * the error, and an empty result shows the empty notice.
     */
    override fun onRefresh() {
        request(ClazzTeachershipsRequest().setEndpoint().setClazz(clazz))
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally(Action { swipeRefreshLayout.isRefreshing = false })
            .subscribe({ list ->
                teacherships.clear()
                teacherships.addAll(list)
                adapter.notifyDataSetChanged()
                emptyView.visibility = if (teacherships.isEmpty()) View.VISIBLE else View.GONE
            }, { showError(it) })
    }

    class TeachershipAdapter(teacherships: List<Teachership>) : BaseQuickAdapter<Teachership, BaseViewHolder>(R.layout.item_teacher_list, teacherships) {
        /**
         * Each row shows the teacher's name next to the subject name carried by that teachership.
         */
        override fun convert(holder: BaseViewHolder, teachership: Teachership) {
            holder.itemView.findViewById<TextView>(R.id.teacher_list_item_name).text = teachership.teacher.name
            holder.itemView.findViewById<TextView>(R.id.teacher_list_item_subject).text = teachership.subject.name
        }
    }
}

/*
 * Lists a class's students in a RecyclerView whose adapter shares one mutable list, so a refresh
 * replaces the list contents in place and then notifies the adapter. The first load starts from a
 * posted refresh once the layout is ready. It loads again on pull-to-refresh or when a started
 * screen returns one of three result codes. Detail and add screens are launched with request code
 * 0, so only the result code decides whether to reload.
 */
package com.ll100.leaf.ui.common.school

import android.content.Intent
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
import com.ll100.leaf.client.ClazzStudentships
import com.ll100.leaf.model.SchoolClass
import com.ll100.leaf.model.Studentship
import com.ll100.leaf.ui.teacher_clazz.AddStudentActivity
import com.ll100.leaf.ui.teacher_clazz.StudentDetailActivity
import com.ll100.leaf.ui.teacher_homework.LastItemHidingDividerDecoration
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import kotterknife.bindView
import org.jetbrains.anko.startActivityForResult

/**
 * The students of a class (extra "clazz"). A tap opens the student's details; teachers can also add
 * a student. The list is loaded again whenever a student was added, edited or removed.
 */
@VersionTag(R.layout.activity_student_list)
class StudentListActivity : AccountActivity(), SwipeRefreshLayout.OnRefreshListener {

    companion object {
        /**
         * Result codes of StudentDetailActivity: the student was edited (or the screen was left),
         * or the student was removed from the class.
         */
        const val studentUpdatedResultCode = 111
        const val studentRemovedResultCode = 112
    }

    lateinit var clazz: SchoolClass
    /**
     * The adapter holds this same instance, so the list must be changed in place and never
     * reassigned.
     */
    private val studentships = ArrayList<Studentship>()
    private lateinit var adapter: StudentshipAdapter

    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.student_list_refresh)
    val recyclerView: RecyclerView by bindView(R.id.student_list_recycler)
    val emptyView: TextView by bindView(R.id.student_list_empty)

    override fun onReady(savedInstanceState: Bundle?) {
        super.onReady(savedInstanceState)
        clazz = intent.getSerializableExtra("clazz") as SchoolClass
        setToolbarTitle("学生列表")

        adapter = StudentshipAdapter(studentships)
        // Looks the student up by position in the shared list, which matches the adapter's rows
        // because both hold the same list.
        adapter.setOnItemClickListener { _, _, position ->
            startActivityForResult<StudentDetailActivity>(0, "studentShip" to studentships[position], "clazz" to clazz)
        }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addItemDecoration(LastItemHidingDividerDecoration(this, 1))
        recyclerView.adapter = adapter

        // Only teachers get the add action; other accounts see the list without it.
        if (requireAccount().isTeacher) {
            setMenuAction("添加学生", View.OnClickListener {
                startActivityForResult<AddStudentActivity>(0, "clazz" to clazz)
            })
        }

        swipeRefreshLayout.setOnRefreshListener(this)
        // Posting defers the first load until after layout, and isRefreshing is set by hand
        // because setting the listener alone starts nothing.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    /**
     * Each call sends a new request, and doFinally clears the spinner whether it succeeds or
     * fails. On success the old rows are dropped and the empty notice shows for zero students. On
     * error the current rows stay and the error is shown.
     */
    override fun onRefresh() {
        request(ClazzStudentships().setClazz(clazz).initEndpoint())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally(Action { swipeRefreshLayout.isRefreshing = false })
            .subscribe({ list ->
                studentships.clear()
                studentships.addAll(list)
                adapter.notifyDataSetChanged()
                emptyView.visibility = if (studentships.isEmpty()) View.VISIBLE else View.GONE
            }, { showError(it) })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only these three codes trigger a reload; any other result leaves the current rows on
        // screen.
        if (resultCode == studentUpdatedResultCode || resultCode == studentRemovedResultCode || resultCode == AddStudentActivity.resultCode) {
            onRefresh()
        }
    }

    /**
     * Binds each row from the student's name and usercode, looking up the text views on every
     * bind.
     */
    class StudentshipAdapter(studentships: List<Studentship>) : BaseQuickAdapter<Studentship, BaseViewHolder>(R.layout.item_student_list, studentships) {
        override fun convert(holder: BaseViewHolder, studentship: Studentship) {
            holder.itemView.findViewById<TextView>(R.id.student_list_item_name).text = studentship.student.name
            holder.itemView.findViewById<TextView>(R.id.student_list_item_usercode).text = studentship.student.usercode
        }
    }
}

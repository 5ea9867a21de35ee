/*
 * Lists a textbook's coursewares under group titles. Refresh follows the same zip pattern: both
 * requests are zipped, the result is applied on the main thread, and the spinner stops either way.
 * showCoursewares then splits the coursewares by grouping and hands SubjectAdapter parallel lists
 * of titles and courseware lists.
 */
package com.ll100.leaf.ui.teacher_study

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.annotation.VersionTag
import com.ll100.bang_english.R
import com.ll100.leaf.account.Courseware
import com.ll100.leaf.account.Courseware2
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import kotterknife.bindView

/**
 * A textbook looked up by grouping: its coursewares in one titled group per grouping, in the order
 * the groupings first appear.
 */
@VersionTag(R.layout.activity_textbook_coursewares)
class TextbookByGroupingActivity : TextbookStudyActivity(), SwipeRefreshLayout.OnRefreshListener {
    val recyclerView: RecyclerView by bindView(R.id.list)

    override fun onReady(savedInstanceState: Bundle?) {
        super.onReady(savedInstanceState)

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.isNestedScrollingEnabled = false
        swipeRefreshLayout.setOnRefreshListener(this)
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    override fun onRefresh() {

        Observable.zip(request(coursewaresRequest()), request(homeworksRequest()),
                BiFunction<ArrayList<Courseware>, ArrayList<Courseware2>, () -> Unit> { coursewares, homeworks ->
                    { showCoursewares(coursewares, homeworks) }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { swipeRefreshLayout.isRefreshing = false }
                .subscribe({ it() }, { showError(it) })
    }

    private fun showCoursewares(coursewares: List<Courseware>, homeworks: List<Courseware2>) {
        // groupBy keeps keys in first-appearance order and each group in input order; coursewares
        // without a grouping share the "其它" group. E.g. groupings A, null, A, B give A: [1st,
        // 3rd], 其它: [2nd], B: [4th].
        val groups = coursewares.groupBy { it.grouping ?: "其它" }.toList()
        // Titles and lists come from the same pairs, so index i of each belongs together. The
        // click callback ignores its second argument.
        recyclerView.adapter = SubjectAdapter(
                groups.map { it.first },
                groups.map { it.second },
                homeworks.map { it.coursewareId }.toSet(),
                { courseware, _ -> openCourseware(textbook, courseware, schoolbook) },
                this)
    }
}

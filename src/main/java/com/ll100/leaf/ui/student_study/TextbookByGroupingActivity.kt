/*
 * Each refresh creates a TextbookStudyLoader and zips the courseware, latest-answer-sheet and
 * latest-record requests. On the main thread, it turns the coursewares into one
 * StudyGroupingFragment page per grouping. Tapping a courseware calls launchCourseware with that
 * courseware's entries from the two maps. Every successful refresh installs a new pager adapter
 * with new pages.
 */
package com.ll100.leaf.ui.student_study

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import app.annotation.VersionTag
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_english.R
import com.ll100.leaf.account.Courseware
import com.ll100.leaf.model.HomeworkRecording
import com.ll100.leaf.model.PaperAttempt
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function3
import kotterknife.bindView

/**
 * A textbook studied by grouping: one tab per courseware grouping, in the order the groupings
 * first appear; coursewares without a grouping go under "其它".
 */
@VersionTag(R.layout.activity_student_textbook_tabs)
class TextbookByGroupingActivity : TextbookActivity(), SwipeRefreshLayout.OnRefreshListener {
    val tabLayout: TabLayout by bindView(R.id.study_textbook_tab_layout)
    val viewPager: ViewPager by bindView(R.id.study_textbook_view_pager)

    override fun onReady(onSavedInstanceState: Bundle?) {
        super.onReady(onSavedInstanceState)

        tabLayout.setupWithViewPager(viewPager)
        swipeRefreshLayout.setOnRefreshListener(this)
        // The first load runs after the view is attached, with the spinner turned on by hand.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    override fun onRefresh() {
        // A new loader is built on each refresh. It reads schoolbook3 and textbook from this
        // screen.
        val loader = TextbookStudyLoader(this)
        // zip emits once, after all three requests have answered. If any of them fails, the error
        // is shown and no pages are built. The spinner stops in doFinally in both cases.
        Observable.zip(loader.coursewares(), loader.latestAnswerSheets(), loader.latestSpeakableRecords(),
            Function3<ArrayList<Courseware>, Map<Long, PaperAttempt>, Map<Long, HomeworkRecording>, () -> Unit> { coursewares, answerSheets, records ->
                // The screen is built on the main thread, after observeOn.
                { showGroupings(coursewares, answerSheets, records) }
            })
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { swipeRefreshLayout.isRefreshing = false }
            .subscribe({ show -> show() }, { showError(it) })
    }

    private fun showGroupings(coursewares: List<Courseware>, answerSheets: Map<Long, PaperAttempt>, records: Map<Long, HomeworkRecording>) {
        // groupBy keeps the keys in first-appearance order. Example: groupings A, B, A and null
        // give the tabs A, B and 其它, with two coursewares under A.
        val groups = coursewares.groupBy { it.grouping ?: "其它" }.toList()
        // Each page gets new copies of its own coursewares and of the whole answer-sheet map.
        val fragments = groups.map { (_, groupCoursewares) ->
            StudyGroupingFragment.newInstance(schoolbook3, textbook, ArrayList(groupCoursewares), HashMap(answerSheets)) { courseware ->
                launchCourseware(courseware, answerSheets[courseware.id], records[courseware.id])
            }
        }

        // getItem returns the prebuilt fragment for that position. The title is the grouping key
        // at the same position, so pages and tabs stay aligned.
        viewPager.adapter = object : FragmentStatePagerAdapter(supportFragmentManager) {
            override fun getCount(): Int = fragments.size

            override fun getItem(position: Int): Fragment = fragments[position]

            override fun getPageTitle(position: Int): CharSequence = groups[position].first
        }
    }
}

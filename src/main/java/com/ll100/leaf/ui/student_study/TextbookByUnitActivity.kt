/*
 * Zips the unit-module, courseware, latest-answer-sheet and latest-record requests, then builds
 * one TextbookByUnitFragment page per unit module on the main thread. Each page receives a map
 * from unit id to the coursewares tagged for that unit. A tap calls launchCourseware with that
 * courseware's entries from the answer-sheet and record maps. Each successful refresh replaces the
 * adapter and its pages.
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
import com.ll100.leaf.model.CoursewareUnits
import com.ll100.leaf.model.HomeworkRecording
import com.ll100.leaf.model.PaperAttempt
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function4
import kotterknife.bindView

/**
 * A textbook studied by unit: one tab per unit module, each listing the coursewares of its units
 * (a courseware belongs to a unit when they share a tag) with the latest attempt marked.
 */
@VersionTag(R.layout.activity_student_textbook_tabs)
class TextbookByUnitActivity : TextbookActivity(), SwipeRefreshLayout.OnRefreshListener {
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
        // A new loader is built on each refresh, reading schoolbook3 and textbook from this
        // screen.
        val loader = TextbookStudyLoader(this)
        // A failure in any of the four requests fails the zip, so nothing is rebuilt and the error
        // is shown. The spinner stops in doFinally either way.
        Observable.zip(loader.unitModules(), loader.coursewares(), loader.latestAnswerSheets(), loader.latestSpeakableRecords(),
            Function4<ArrayList<CoursewareUnits>, ArrayList<Courseware>, Map<Long, PaperAttempt>, Map<Long, HomeworkRecording>, () -> Unit> { unitModules, coursewares, answerSheets, records ->
                // The screen is built on the main thread, after observeOn.
                { showUnitModules(unitModules, coursewares, answerSheets, records) }
            })
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { swipeRefreshLayout.isRefreshing = false }
            .subscribe({ show -> show() }, { showError(it) })
    }

    private fun showUnitModules(unitModules: List<CoursewareUnits>, coursewares: List<Courseware>,
                                answerSheets: Map<Long, PaperAttempt>, records: Map<Long, HomeworkRecording>) {
        val fragments = unitModules.map { unitModule ->
            val coursewaresMapping = HashMap<Long, ArrayList<Courseware>>()
            // The map is built per module and keyed by unit id. A unit with no matching tags maps
            // to an empty list, not to a missing key. Example: a courseware tagged t1 and t2, with
            // units tagged t2 and t3, is listed only under the first unit. A courseware sharing
            // tags with two units appears under both.
            unitModule.units.forEach { unit ->
                coursewaresMapping[unit.id] = ArrayList(coursewares.filter { courseware -> courseware.tagList.any { unit.tagList.contains(it) } })
            }
            // Every page gets the full answer-sheet map.
            TextbookByUnitFragment.newInstance(unitModule, answerSheets, coursewaresMapping) { courseware ->
                launchCourseware(courseware, answerSheets[courseware.id], records[courseware.id])
            }
        }

        viewPager.adapter = object : FragmentStatePagerAdapter(supportFragmentManager) {
            override fun getCount(): Int = fragments.size

            override fun getItem(position: Int): Fragment = fragments[position]

            // Tab titles are the unit module names, in the order the request returned them.
            override fun getPageTitle(position: Int): CharSequence = unitModules[position].name
        }
    }
}

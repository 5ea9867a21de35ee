/*
 * Shows a textbook unit module by unit module, each in its own pager tab. onRefresh fetches the
 * unit modules, the coursewares and the homeworks together. showUnitModules then assigns
 * coursewares to units by shared tags, picks the homeworks of those coursewares, and builds one
 * TextbookByUnitFragment per module. The tab order follows the module order.
 */
package com.ll100.leaf.ui.teacher_study

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import app.annotation.VersionTag
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_english.R
import com.ll100.leaf.account.Courseware
import com.ll100.leaf.account.Courseware2
import com.ll100.leaf.client.SchoolbookUnitModules
import com.ll100.leaf.model.CoursewareUnits
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function3
import kotterknife.bindView

/**
 * A textbook looked up by unit: one tab per unit module, each listing the coursewares of its units
 * (matched by tag) and marking those already assigned to the class.
 */
@VersionTag(R.layout.activity_textbook_by_unit)
class TextbookByUnitActivity : TextbookStudyActivity(), SwipeRefreshLayout.OnRefreshListener {
    val tabLayout: TabLayout by bindView(R.id.text_tab_layout)
    val viewPager: ViewPager by bindView(R.id.text_viewpager)

    override fun onReady(savedInstanceState: Bundle?) {
        super.onReady(savedInstanceState)

        // The tabs follow the pager's adapter, so each new adapter set by a refresh also rebuilds
        // them.
        tabLayout.setupWithViewPager(viewPager)
        swipeRefreshLayout.setOnRefreshListener(this)
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    override fun onRefresh() {
        // A new request is built on each refresh from the current schoolbook id.
        val unitModulesRequest = SchoolbookUnitModules().apply {
            initEndpoint()
            setSchoolbookId(schoolbook.id)
        }

        Observable.zip(request(unitModulesRequest), request(coursewaresRequest()), request(homeworksRequest()),
                Function3<ArrayList<CoursewareUnits>, ArrayList<Courseware>, ArrayList<Courseware2>, () -> Unit> { unitModules, coursewares, homeworks ->
                    { showUnitModules(unitModules, coursewares, homeworks) }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { swipeRefreshLayout.isRefreshing = false }
                .subscribe({ it() }, { showError(it) })
    }

    private fun showUnitModules(unitModules: List<CoursewareUnits>, coursewares: List<Courseware>, homeworks: List<Courseware2>) {
        val fragments = unitModules.map { unitModule ->
            val coursewaresMapping = HashMap<Long, ArrayList<Courseware>>()
            val homeworkMapping = HashMap<Long, List<Courseware2>>()
            unitModule.units.forEach { unit ->
                val unitCoursewares = coursewares.filter { courseware -> courseware.tagList.any { unit.tagList.contains(it) } }
                coursewaresMapping[unit.id] = ArrayList(unitCoursewares)
                val ids = unitCoursewares.map { it.id }
                // For each unit, only the homeworks whose coursewareId is one of that unit's
                // coursewares are kept.
                homeworkMapping[unit.id] = homeworks.filter { ids.contains(it.coursewareId) }
            }
            TextbookByUnitFragment.newInstance(unitModule, coursewaresMapping, homeworkMapping) {
                openCourseware(textbook, it, schoolbook)
            }
        }

        // The fragments are built before the adapter, and getItem returns them rather than
        // creating new ones. Titles are read at the same index, because map keeps the module
        // order.
        viewPager.adapter = object : FragmentStatePagerAdapter(supportFragmentManager) {
            override fun getCount(): Int = fragments.size

            override fun getItem(position: Int): Fragment = fragments[position]

            override fun getPageTitle(position: Int): CharSequence = unitModules[position].name
        }
    }
}

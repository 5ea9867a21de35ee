/*
 * Unlike the other textbook screens, this one keeps the fetched coursewares, answer sheets and
 * records in fields. A tap hands over a unit text rather than a courseware, so the matching
 * coursewares have to be found afterwards. onRefresh zips five requests, stores three of the
 * results in the fields, then builds one TextbookByUnitTextFragment per unit module. openUnitText
 * filters the stored coursewares by unitTextId and launches one directly or through a dialog.
 */
package com.ll100.leaf.ui.student_study

import android.app.AlertDialog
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
import com.ll100.leaf.model.ListeningCourseware
import com.ll100.leaf.model.PaperAttempt
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function5
import kotterknife.bindView

/**
 * A textbook studied by unit text: one tab per unit module listing each unit's texts; a text opens
 * its courseware, or offers a choice when it has several.
 */
@VersionTag(R.layout.activity_student_textbook_tabs)
class TextbookByUnitTextActivity : TextbookActivity(), SwipeRefreshLayout.OnRefreshListener {
    val tabLayout: TabLayout by bindView(R.id.study_textbook_tab_layout)
    val viewPager: ViewPager by bindView(R.id.study_textbook_view_pager)

    /**
     * Empty until the first successful refresh. Until then, openUnitText finds nothing and shows
     * "暂无课件".
     */
    var coursewares: List<Courseware> = ArrayList()
    /**
     * Both maps are replaced as a whole on each refresh. A missing key makes the lookup in launch
     * return null.
     */
    var answerSheets: Map<Long, PaperAttempt> = HashMap()
    var records: Map<Long, HomeworkRecording> = HashMap()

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
        val loader = TextbookStudyLoader(this)
        // A failure in any of the five requests fails the zip. The fields then keep their previous
        // values and the error is shown.
        Observable.zip(loader.unitModules(), loader.unitTexts(), loader.coursewares(), loader.latestAnswerSheets(), loader.latestSpeakableRecords(),
            Function5<ArrayList<CoursewareUnits>, ArrayList<ListeningCourseware>, ArrayList<Courseware>, Map<Long, PaperAttempt>, Map<Long, HomeworkRecording>, () -> Unit> { unitModules, unitTexts, coursewares, answerSheets, records ->
                // The screen is built on the main thread, after observeOn.
                {
                    // The fields are written before the pages are built, so a tap on a new page
                    // sees data from the same refresh.
                    this.coursewares = coursewares
                    this.answerSheets = answerSheets
                    this.records = records
                    showUnitModules(unitModules, unitTexts, coursewares)
                }
            })
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { swipeRefreshLayout.isRefreshing = false }
            .subscribe({ show -> show() }, { showError(it) })
    }

    private fun showUnitModules(unitModules: List<CoursewareUnits>, unitTexts: List<ListeningCourseware>, coursewares: List<Courseware>) {
        val fragments = unitModules.map { unitModule ->
            val coursewaresMapping = HashMap<Long, ArrayList<Courseware>>()
            unitModule.units.forEach { unit ->
                val textIds = unitTexts.filter { it.unitId == unit.id }.map { it.id }
                coursewaresMapping[unit.id] = ArrayList(coursewares.filter { textIds.contains(it.unitTextId) })
            }
            // Each page gets the per-unit courseware map plus the full unitTexts list. Taps come
            // back as unit texts.
            TextbookByUnitTextFragment.newInstance(unitModule, coursewaresMapping, unitTexts) { openUnitText(it) }
        }

        viewPager.adapter = object : FragmentStatePagerAdapter(supportFragmentManager) {
            override fun getCount(): Int = fragments.size

            override fun getItem(position: Int): Fragment = fragments[position]

            override fun getPageTitle(position: Int): CharSequence = unitModules[position].name
        }
    }

    private fun openUnitText(unitText: ListeningCourseware) {
        // Example: one match launches it at once. Three matches open a dialog listing their names,
        // and the chosen index points back into this same filtered list.
        val textCoursewares = coursewares.filter { it.unitTextId == unitText.id }
        when {
            textCoursewares.isEmpty() -> showMessage("暂无课件")
            textCoursewares.size == 1 -> launch(textCoursewares.first())
            else -> AlertDialog.Builder(this)
                .setTitle(unitText.name)
                .setItems(textCoursewares.map { it.name }.toTypedArray()) { _, which -> launch(textCoursewares[which]) }
                .show()
        }
    }

    private fun launch(courseware: Courseware) {
        // The answer sheet and the record are looked up by courseware id in the stored maps.
        // Either may be null when no entry exists.
        launchCourseware(courseware, answerSheets[courseware.id], records[courseware.id])
    }
}

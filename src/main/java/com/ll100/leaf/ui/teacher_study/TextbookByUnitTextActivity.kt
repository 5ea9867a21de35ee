/*
 * Shows a textbook by unit text, one pager tab per unit module. onRefresh fetches unit modules,
 * unit texts, coursewares and homeworks together. On the main thread it stores the coursewares and
 * builds one TextbookByUnitTextFragment per module, handing over the module, all unit texts, each
 * unit's coursewares and the homeworks through a bucket layer. A tapped text comes back to
 * openUnitText, which searches the stored coursewares.
 */
package com.ll100.leaf.ui.teacher_study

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
import com.ll100.leaf.account.Courseware2
import com.ll100.leaf.account.Material
import com.ll100.leaf.api.request.SchoolbookUnitTextListRequest
import com.ll100.leaf.client.SchoolbookUnitModules
import com.ll100.leaf.model.CoursewareUnits
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function4
import kotterknife.bindView

/**
 * A textbook looked up by unit text: one tab per unit module, listing each unit's texts that have
 * coursewares; a text opens its courseware, or offers a choice when it has several.
 */
@VersionTag(R.layout.activity_textbook_by_unit)
class TextbookByUnitTextActivity : TextbookStudyActivity(), SwipeRefreshLayout.OnRefreshListener {
    val tabLayout: TabLayout by bindView(R.id.text_tab_layout)
    val viewPager: ViewPager by bindView(R.id.text_viewpager)

    /**
     * Holds the coursewares of the latest refresh. It stays empty until a refresh succeeds, so
     * openUnitText before then always finds none.
     */
    var coursewares: List<Courseware> = ArrayList()

    override fun onReady(savedInstanceState: Bundle?) {
        super.onReady(savedInstanceState)

        tabLayout.setupWithViewPager(viewPager)
        swipeRefreshLayout.setOnRefreshListener(this)
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    override fun onRefresh() {
        val unitModulesRequest = SchoolbookUnitModules().apply {
            initEndpoint()
            setSchoolbookId(schoolbook.id)
        }
        val unitTextsRequest = SchoolbookUnitTextListRequest().apply {
            setPath()
            setSchoolbook(schoolbook.id)
        }

        Observable.zip(request(unitModulesRequest), request(unitTextsRequest), request(coursewaresRequest()), request(homeworksRequest()),
                Function4<ArrayList<CoursewareUnits>, ArrayList<Material>, ArrayList<Courseware>, ArrayList<Courseware2>, () -> Unit> { unitModules, unitTexts, coursewares, homeworks ->
                    {
                        // Stored before the tabs are built, so a tap on the new fragments already
                        // sees this list.
                        this.coursewares = coursewares
                        showUnitModules(unitModules, unitTexts, coursewares, homeworks)
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { swipeRefreshLayout.isRefreshing = false }
                .subscribe({ it() }, { showError(it) })
    }

    private fun showUnitModules(unitModules: List<CoursewareUnits>, unitTexts: List<Material>, coursewares: List<Courseware>, homeworks: List<Courseware2>) {
        // Homeworks are keyed by the id of the courseware they were made from.
        val homeworkMapping = HashMap<Long, Courseware2>()
        // A courseware with several homeworks keeps only the last one in the list.
        homeworks.forEach { homeworkMapping[it.coursewareId] = it }

        val fragments = unitModules.map { unitModule ->
            val coursewaresMapping = HashMap<Long, ArrayList<Courseware>>()
            unitModule.units.forEach { unit ->
                val textIds = unitTexts.filter { it.unitId == unit.id }.map { it.id }
                coursewaresMapping[unit.id] = ArrayList(coursewares.filter { textIds.contains(it.unitTextId) })
            }

            // The fragment reads its data back from this layer under these string keys.
            val layer = bucket.newLayer()
            layer.put("unitModule", unitModule)
            // Every module's fragment gets all unit texts, not only those of its own units.
            layer.put("filterUnitTexts", ArrayList(unitTexts))
            layer.put("coursewaresMapping", coursewaresMapping)
            layer.put("homeworkMapping", homeworkMapping)
            TextbookByUnitTextFragment.newInstance(layer) { openUnitText(it) }
        }

        viewPager.adapter = object : FragmentStatePagerAdapter(supportFragmentManager) {
            override fun getCount(): Int = fragments.size

            override fun getItem(position: Int): Fragment = fragments[position]

            override fun getPageTitle(position: Int): CharSequence = unitModules[position].name
        }
    }

    private fun openUnitText(unitText: Material) {
        val textCoursewares = coursewares.filter { it.unitTextId == unitText.id }
        when {
            // A text with no courseware shows a message, one with exactly one opens it directly,
            // and one with several opens a dialog whose chosen index maps back into
            // textCoursewares.
            textCoursewares.isEmpty() -> showMessage("暂无课件")
            textCoursewares.size == 1 -> openCourseware(textbook, textCoursewares.first(), schoolbook)
            else -> AlertDialog.Builder(this)
                    .setTitle(unitText.name)
                    .setItems(textCoursewares.map { it.name }.toTypedArray()) { _, which ->
                        openCourseware(textbook, textCoursewares[which], schoolbook)
                    }
                    .show()
        }
    }
}

/*
 * On each refresh this reads the unit modules from the extras and makes one tab per module. When a
 * tab's fragment is created, it maps that module's units to the coursewares sharing a tag with
 * them. createUnitFragment is the hook subclasses override to change the fragment shown for a
 * module. The pager opens on filterModule when it is in the list.
 */
package com.ll100.leaf.ui.teacher_homework

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import app.annotation.VersionTag
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_english.R
import com.ll100.leaf.account.Courseware
import com.ll100.leaf.account.Courseware2
import com.ll100.leaf.account.Series
import kotterknife.bindView

/**
 * Coursewares of a textbook by unit, one tab per unit module (extras "unitModules" and the
 * "filterModule" to open on); a courseware belongs to every unit sharing one of its tags.
 */
@VersionTag(R.layout.activity_publish_textbook_tabs)
open class PublishTextbookUnitActivity : PublishTextbookContainerActivity() {
    val tabLayout: TabLayout by bindView(R.id.publish_textbook_tab_layout)
    val viewPager: ViewPager by bindView(R.id.publish_textbook_view_pager)

    override fun renderCoursewares(coursewares: ArrayList<Courseware>, homeworks: ArrayList<Courseware2>) {
        @Suppress("UNCHECKED_CAST")
        val unitModules = intent.getSerializableExtra("unitModules") as? List<Series> ?: listOf()
        val filterModule = intent.getSerializableExtra("filterModule") as? Series
        tabLayout.setupWithViewPager(viewPager)
        viewPager.adapter = object : FragmentStatePagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment {
                val unitModule = unitModules[position]
                // The unit mapping is computed each time the pager asks for this tab's fragment,
                // not once per refresh.
                return createUnitFragment(unitModule, homeworks, coursewaresByUnit(unitModule, coursewares))
            }

            override fun getCount(): Int = unitModules.size

            override fun getPageTitle(position: Int): CharSequence = unitModules[position].name
        }
        // With a null filterModule no id matches, so index is -1 and the pager stays on the first
        // tab.
        val index = unitModules.indexOfFirst { it.id == filterModule?.id }
        if (index >= 0) {
            viewPager.currentItem = index
        }
    }

    /**
     * Keyed by unit id; a unit without coursewares gets no entry.
     */
    private fun coursewaresByUnit(unitModule: Series, coursewares: List<Courseware>): HashMap<Long, ArrayList<Courseware>> {
        val mapping = HashMap<Long, ArrayList<Courseware>>()
        for (unit in unitModule.units) {
            // A courseware matches if any of its tags is in the unit's tags. For example,
            // courseware tags [a, b] and unit tags [b, c] match on b. A courseware can therefore
            // land in several units.
            val unitCoursewares = coursewares.filter { courseware -> courseware.tagList.any { unit.tagList.contains(it) } }
            if (unitCoursewares.isNotEmpty()) {
                // Empty units are skipped, so callers must treat a missing key as no coursewares.
                mapping[unit.id] = ArrayList(unitCoursewares)
            }
        }
        return mapping
    }

    /**
     * The default fragment is UnitPublishFragment, and overrides receive the same module,
     * homeworks and unit mapping.
     */
    protected open fun createUnitFragment(unitModule: Series, homeworks: ArrayList<Courseware2>, coursewaresMapping: HashMap<Long, ArrayList<Courseware>>): Fragment {
        return UnitPublishFragment.newInstance(unitModule, schoolbook, textbook, homeworks, choseCoursewares, coursewaresMapping)
    }
}

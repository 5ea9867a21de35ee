/*
 * Builds the two tab fragments once from the passed filter, each marking its own part of it, and
 * serves them through FilterPagerAdapter. On confirm, only the fragment of the tab on screen is
 * searched for a selected row, and that row's type decides which extra is filled. findSelected
 * looks at the fragment's rows first and then uses findSelectedBelow to search their subtrees.
 */
package com.ll100.leaf.ui.teacher_errorbag

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import app.annotation.VersionTag
import com.chad.library.adapter.base.entity.AbstractExpandableItem
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_english.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.CoursewarePackage
import com.ll100.leaf.model.CoursewareUnits
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.Unit2
import kotterknife.bindView

/**
 * Picks the courseware filter of the teacher error bag: one unit module, unit, textbook or
 * courseware of the schoolbook, from the unit tree (first tab) or the textbook tree (second tab).
 * The extras it gets back to FilterMainActivity hold the level that is selected on the shown tab;
 * the other levels are null, and nothing selected means "all".
 */
@VersionTag(R.layout.activity_teacher_filter_courseware)
class FilterCoursewareActivity : AccountActivity() {

    val tabLayout by bindView<TabLayout>(R.id.filter_courseware_tab_layout)
    val viewPager by bindView<ViewPager>(R.id.filter_courseware_viewpager)

    lateinit var schoolbook: Textbook
    /**
     * Only the levels the caller passes are set. unitModule and unit go to the unit tab, textbook
     * goes to the textbook tab, and courseware goes to both.
     */
    var unitModule: CoursewareUnits? = null
    var unit: Unit2? = null
    var textbook: CoursewarePackage? = null
    var courseware: Courseware2? = null

    lateinit var unitFragment: ErrorbagUnitFragment
    lateinit var textbookFragment: ErrorbagTextbookFragment

    override fun onReady(savedInstanceState: Bundle?) {
        super.onReady(savedInstanceState)
        setToolbarTitle("选择课件")

        schoolbook = intent.getSerializableExtra("schoolbook") as Textbook
        unitModule = intent.getSerializableExtra("unitModule") as? CoursewareUnits
        unit = intent.getSerializableExtra("unit") as? Unit2
        textbook = intent.getSerializableExtra("textbook") as? CoursewarePackage
        courseware = intent.getSerializableExtra("courseware") as? Courseware2

        // Built here and kept in fields, so the pager and the confirm action use the same
        // instances.
        unitFragment = ErrorbagUnitFragment.newInstance(schoolbook, unitModule, unit, courseware)
        textbookFragment = ErrorbagTextbookFragment.newInstance(schoolbook, textbook, courseware)

        viewPager.adapter = FilterPagerAdapter(supportFragmentManager)
        tabLayout.setupWithViewPager(viewPager)
        // A chosen textbook lives in the textbook tree, so that tab is shown first.
        if (textbook != null) {
            viewPager.currentItem = 1
        }

        setMenuAction("确认", View.OnClickListener {
            val intent = Intent()
            if (viewPager.currentItem == 0) {
                // Each as? cast is non-null only for the matching row type. Example: a selected
                // UnitItem fills "unit" and leaves "unitModule" and "courseware" null.
                val selected = findSelected(unitFragment.items)
                intent.putExtra("unitModule", (selected as? UnitModuleItem)?.unitModule)
                intent.putExtra("unit", (selected as? UnitItem)?.unit)
                intent.putExtra("courseware", (selected as? CoursewareItem)?.courseware)
            } else {
                // The textbook tab adds no unit extras, so the caller reads those as null.
                val selected = findSelected(textbookFragment.items)
                intent.putExtra("textbook", (selected as? TextbookItem2)?.textbook)
                intent.putExtra("courseware", (selected as? CoursewareItem)?.courseware)
            }
            setResult(Activity.RESULT_OK, intent)
            finish()
        })
    }

    /**
     * The rows on screen are looked at first; a selection below a collapsed row (the one passed in
     * and not touched since) is found in the tree after them.
     */
    private fun findSelected(items: List<SelectableItem>): SelectableItem? {
        // Example: given top rows [A, B] with none selected, and a selected courseware under one
        // of B's units, the first pass finds nothing and findSelectedBelow returns that
        // courseware.
        return items.firstOrNull { it.isSelected() } ?: items.asSequence().mapNotNull { findSelectedBelow(it) }.firstOrNull()
    }

    /**
     * Searches depth-first in child order: each child is checked, then its own children, before
     * the next child, so the first selected row in tree order wins. A row that is not expandable
     * returns null.
     */
    private fun findSelectedBelow(item: SelectableItem): SelectableItem? {
        val subItems = (item as? AbstractExpandableItem<*>)?.subItems ?: return null
        for (subItem in subItems.filterIsInstance<SelectableItem>()) {
            if (subItem.isSelected()) {
                return subItem
            }
            findSelectedBelow(subItem)?.let { return it }
        }
        return null
    }

    inner class FilterPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        private val titles = arrayOf("同步", "综合")

        override fun getItem(position: Int): Fragment {
            // Position 0 is the unit tab and every other position is the textbook tab; the titles
            // array fixes the count at two.
            return if (position == 0) unitFragment else textbookFragment
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return titles[position]
        }

        override fun getCount(): Int {
            return titles.size
        }
    }
}

/*
 * Lets the student pick questions for one schoolbook across three tabs. onReady reads the
 * schoolbook, a type string and a starting tab from the intent extras. It then builds one fragment
 * per tab from the schoolbook and type, and hands them to a pager adapter wired to the tab layout.
 * The adapter only returns those prebuilt fragments, so they must exist before the adapter is
 * attached.
 */
package com.ll100.leaf.ui.student_errorbag

import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import app.annotation.VersionTag
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_english.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model.Textbook as Schoolbook
import kotterknife.bindView

@VersionTag(R.layout.activity_errorbag_selection_container)
class SelectQuestionContainerActivity : AccountActivity() {

    lateinit var schoolbook: Schoolbook
    lateinit var type: String
    lateinit var unitListFragment: ErrorbagUnitModuleFragment2
    lateinit var coursewareListFragment: ErrorbagUnitModuleFragment
    lateinit var categoryListFragment: StudentErrorbagUnitModuleFragment
    private var currentPosition: Int = 0

    val viewPager by bindView<ViewPager>(R.id.errorbag_viewpager)
    val tabLayout by bindView<TabLayout>(R.id.errorbag_tab_layout)

    /**
     * The extras are required: a missing bundle or "type" throws, and a missing "currentPosition"
     * falls back to tab 0.
     */
    override fun onReady(savedInstanceState: Bundle?) {
        val extras = intent.extras!!
        schoolbook = extras.getSerializable("schoolbook") as Schoolbook
        type = extras.getString("type")!!
        currentPosition = extras.getInt("currentPosition", 0)

        setupToolbar()
        setToolbarTitle("选择题目")
        unitListFragment = ErrorbagUnitModuleFragment2.newInstance(schoolbook, type)
        coursewareListFragment = ErrorbagUnitModuleFragment.newInstance(schoolbook, type)
        categoryListFragment = StudentErrorbagUnitModuleFragment.newInstance(schoolbook, type)

        viewPager.adapter = SectionsPagerAdapter(supportFragmentManager)
        tabLayout.setupWithViewPager(viewPager)

        // This is set after the adapter is attached, so the tab the caller was on opens first; for
        // example, 1 opens 综合.
        viewPager.currentItem = currentPosition
    }

    inner class SectionsPagerAdapter(fm: FragmentManager) : androidx.fragment.app.FragmentStatePagerAdapter(fm) {

        private val titles = arrayOf("同步", "综合", "题型")

        /**
         * Positions 0 and 1 map to the unit and courseware fragments; any other position,
         * including 2, gets the category fragment.
         */
        override fun getItem(position: Int): Fragment {
            return if (position == 0) {
                unitListFragment
            } else if (position == 1) {
                coursewareListFragment
            } else {
                categoryListFragment
            }
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return titles[position]
        }

        override fun getCount(): Int {
            // Show 3 total pages.
            return titles.size
        }

        /**
         * Returning null stores no pager state for this adapter.
         */
        override fun saveState(): Parcelable? = null

    }

}

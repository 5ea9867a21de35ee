/*
 * groupBy keeps the order in which each grouping first appears, so tab order follows the
 * courseware order. For example, groupings A, null, A, B give the tabs A, 其它, B. Each tab gets
 * only its group's coursewares, but the full homework list and the shared selection.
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
import kotterknife.bindView

/**
 * Coursewares of a textbook in one tab per grouping; coursewares without one go under "其它".
 */
@VersionTag(R.layout.activity_publish_textbook_tabs)
class PublishTextbookGroupingActivity : PublishTextbookContainerActivity() {
    val tabLayout: TabLayout by bindView(R.id.publish_textbook_tab_layout)
    val viewPager: ViewPager by bindView(R.id.publish_textbook_view_pager)

    override fun renderCoursewares(coursewares: ArrayList<Courseware>, homeworks: ArrayList<Courseware2>) {
        val groups = coursewares.groupBy { it.grouping ?: "其它" }.toList()
        // setupWithViewPager follows the pager's adapter, so the tabs are filled from getPageTitle
        // once the adapter below is set.
        tabLayout.setupWithViewPager(viewPager)
        // A new adapter is built on every refresh. FragmentStatePagerAdapter creates each tab's
        // fragment only when getItem is called for it.
        viewPager.adapter = object : FragmentStatePagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment {
                // The group's list is copied into an ArrayList because newInstance takes one.
                return PublishUnitFragment2.newInstance(schoolbook, textbook, homeworks, choseCoursewares, ArrayList(groups[position].second))
            }

            override fun getCount(): Int = groups.size

            override fun getPageTitle(position: Int): CharSequence = groups[position].first
        }
    }
}

/*
 * Shows one tab per grade, and each tab's page is built by CartListByGradeFragment from that
 * grade, a filter string and the subject. newInstance packs position, grades and subject into the
 * arguments bundle. onReady reads them back, maps the position to the filter, and connects a
 * ViewPager using the inner GradePagerAdapter to the TabLayout.
 */
package com.ll100.leaf.ui.teacher_cart

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import app.annotation.VersionTag
import com.ll100.bang_english.R
import com.ll100.leaf.model.Grade
import com.ll100.leaf.model.Subject
import com.ll100.leaf.ui.common.BaseFragment
import kotterknife.bindView

@VersionTag(R.layout.fragment_cart_list)
class CartListFragment : BaseFragment() {

    lateinit var subject: Subject
    /**
     * Only positions 0 and 1 assign this, so callers must pass one of them; any other position
     * leaves it unset, and building the adapter in onReady then throws.
     */
    lateinit var filter: String

    private var position: Int = 0
    private var grades: ArrayList<Grade> = arrayListOf()

    val viewPager: ViewPager by bindView(R.id.text_viewpager)
    val tabLayout: TabLayout by bindView(R.id.text_tab_layout)

    override fun onReady() {
        // The keys must match those written in newInstance, and arguments must be present, so the
        // fragment has to be created through newInstance.
        position = arguments!!.getInt("position", 0)
        grades = arguments!!.getSerializable("grades") as ArrayList<Grade>
        subject = arguments!!.getSerializable("subject") as Subject

        when (position) {
            0 -> filter = "my" // 我发布的
            1 -> filter = "school" // 学校的
        }

        tabLayout.setupWithViewPager(viewPager)
        // The pager adapter uses the child manager so that its pages belong to this fragment.
        viewPager.adapter = GradePagerAdapter(childFragmentManager, grades, filter, subject)
        viewPager.adapter?.notifyDataSetChanged()
    }


    companion object {
        fun newInstance(position: Int, grades: List<Grade>, filterSubject: Subject) =
            CartListFragment().apply {
                arguments = bundleOf("position" to position, "grades" to grades, "subject" to filterSubject )
            }
    }

    /**
     * Count, pages and titles all index the same grades list, so tab i always pairs with
     * grades[i]; for example, three grades give three tabs and three pages.
     */
    inner class GradePagerAdapter(fragmentManager: FragmentManager, private val grades: List<Grade>, private val filter: String, private val subject: Subject): androidx.fragment.app.FragmentStatePagerAdapter(fragmentManager) {
        override fun getCount(): Int {
                return grades.size
        }

        override fun getItem(position: Int): Fragment {
            return CartListByGradeFragment.create(grades[position], filter, subject)
        }

        override fun getPageTitle(position: Int): CharSequence {
            return grades[position].name
        }
    }
}

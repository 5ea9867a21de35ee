/*
 * Supplies a two-page pager of homework lists: index 0 holds the list made with the "unfinished"
 * filter and index 1 the list made with an empty filter, with titles matched to pages by the same
 * index.
 */
package com.ll100.leaf.ui.student_homework

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.ll100.leaf.model.Subject

class HomeworkPagerAdapter(fm: FragmentManager, subject: Subject?, filter: String) : FragmentStatePagerAdapter(fm) {
    var fragments: MutableList<HomeworkListFragment> = arrayListOf(HomeworkListFragment.newInstance("unfinished"), HomeworkListFragment.newInstance(""))
        private set
    private val titles = arrayOf("未完成", "全部作业")

    override fun getItem(position: Int): Fragment = fragments[position]
    override fun getPageTitle(position: Int): CharSequence = titles[position]
    override fun getCount() = 2
}

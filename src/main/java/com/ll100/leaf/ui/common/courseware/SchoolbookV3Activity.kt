/*
 * Hosts the schoolbook picker built on Schoolbook and a subject id. A TabLayout is bound to a
 * ViewPager of two fragments, the in-school search and the list of other editions, and both get
 * the same subject and current book. The nested pager adapter serves fixed, already built
 * fragments from a list of title and fragment pairs, and SchoolbookActivity uses it too.
 */
package com.ll100.leaf.ui.common.courseware

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import app.annotation.VersionTag
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_english.R
import com.ll100.leaf.account.Schoolbook
import com.ll100.leaf.base.AccountActivity
import kotterknife.bindView

/**
 * Picks a schoolbook of one subject: the in-school books by grade and semester, or the books of the
 * other editions. Extras: "schoolbook" (the current one, may be absent) and "subjectId". The pages
 * finish this screen with RESULT_OK and the picked "schoolbook" and "subjectId", or with
 * RESULT_CANCELED when the current book is picked again.
 */
@VersionTag(R.layout.activity_schoolbook_select)
class SchoolbookV3Activity : AccountActivity() {

    val tabLayout: TabLayout by bindView(R.id.schoolbook_select_tabs)
    val viewPager: ViewPager by bindView(R.id.schoolbook_select_pager)

    override fun onReady(savedInstanceState: Bundle?) {
        super.onReady(savedInstanceState)
        setToolbarTitle("选择教材")

        // Unlike SchoolbookActivity, the current book may be absent and stays null; a missing
        // subjectId reads as 0.
        val schoolbook = intent.getSerializableExtra("schoolbook") as Schoolbook?
        val subjectId = intent.getLongExtra("subjectId", 0)

        val pages = listOf(
            "校内教材" to SchoolbookSearchFragment.newInstance(subjectId, schoolbook),
            "其他教材" to SchoolbookListFragment.newInstance(subjectId, schoolbook)
        )
        viewPager.adapter = SchoolbookPagerAdapter(supportFragmentManager, pages)
        // Runs after the adapter is set, because the tabs take their titles from getPageTitle.
        tabLayout.setupWithViewPager(viewPager)
    }

    /**
     * Returns the same prebuilt fragment instance for each position; the position indexes the
     * pages list, whose size bounds both the count and the titles.
     */
    class SchoolbookPagerAdapter(fm: FragmentManager, private val pages: List<Pair<String, Fragment>>) : FragmentPagerAdapter(fm) {
        override fun getItem(position: Int): Fragment = pages[position].second

        override fun getCount(): Int = pages.size

        override fun getPageTitle(position: Int): CharSequence = pages[position].first
    }
}

/*
 * Builds three filter pages from the schoolbook and subject extras and sends the toolbar's filter
 * action to the picker that matches the page on screen. The picked filter comes back through
 * onActivityResult and goes to that same page's fragment, so one page index ties together the
 * title, the fragment and the picker.
 */
package com.ll100.leaf.ui.teacher_cart

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import app.annotation.VersionTag
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_english.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model.Subject
import com.ll100.leaf.model.Textbook
import kotterknife.bindView
import org.jetbrains.anko.intentFor

/**
 * Adds questions to the cart: one CartAddFilterFragment per filter (knowledge point, unit,
 * courseware), with the filter picker of the current page behind the toolbar menu.
 */
@VersionTag(R.layout.activity_cart_add_list)
class CartAddListActivity : AccountActivity() {
    val tabLayout: TabLayout by bindView(R.id.text_tab_layout)
    val viewPager: ViewPager by bindView(R.id.text_viewpager)

    lateinit var schoolbook: Textbook
    lateinit var subject: Subject
    /**
     * The index of a title is its page position, and the cases 0, 1 and 2 in openFilter rely on
     * this order.
     */
    private val titles = arrayOf("知识点", "章节", "辅导书")
    private val fragments = mutableListOf<CartAddFilterFragment>()

    override fun onReady(savedInstanceState: Bundle?) {
        super.onReady(savedInstanceState)
        setToolbarTitle("添加题目")

        schoolbook = intent.getSerializableExtra("schoolbook") as Textbook
        subject = intent.getSerializableExtra("subject") as Subject

        // Each fragment is created with its own page index, along with the shared schoolbook and
        // subject.
        titles.indices.forEach {
            fragments.add(CartAddFilterFragment.newInstance(it, schoolbook, subject))
        }
        // The adapter returns the fragments already in the list and builds no new ones, so
        // openFilter and onActivityResult reach the same instances the pager shows.
        viewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getCount(): Int = fragments.size

            override fun getItem(position: Int): Fragment = fragments[position]

            override fun getPageTitle(position: Int): CharSequence = titles[position]
        }
        tabLayout.setupWithViewPager(viewPager)

        setMenuAction("筛选", View.OnClickListener { openFilter() })
    }

    private fun openFilter() {
        val fragment = fragments[viewPager.currentItem]
        // Each picker opens with the current page's present filter, so a reopened picker shows
        // what is already chosen.
        when (viewPager.currentItem) {
            0 -> startActivityForResult(intentFor<KnowledgeSelectActivity>(
                    "schoolbook" to fragment.schoolbook,
                    "knowledges" to ArrayList(fragment.knowledges)), KnowledgeSelectActivity.REQUEST_CODE)
            1 -> startActivityForResult(intentFor<CartFilterBySchoolbookActivity>(
                    "schoolbook" to fragment.schoolbook,
                    "unit" to fragment.unit), 0)
            2 -> startActivityForResult(intentFor<TextbookSelectActivity>(
                    "schoolbook" to fragment.schoolbook,
                    "courseware" to fragment.courseware), 0)
        }
    }

    /**
     * Hands a picked filter to the current page, which reloads its questions with it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The check is on the result code, not the request code. Only these two codes are passed
        // on, and the fragment always gets RESULT_CODE as its result code, whichever code arrived.
        if (resultCode == KnowledgeSelectActivity.REQUEST_CODE || resultCode == CartFilterBySchoolbookActivity.resultCode) {
            fragments[viewPager.currentItem].onActivityResult(requestCode, CartAddFilterFragment.RESULT_CODE, data)
        }
    }
}

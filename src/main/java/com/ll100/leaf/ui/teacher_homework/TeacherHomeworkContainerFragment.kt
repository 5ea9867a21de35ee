/*
 * Hosts two tabs of homework lists in a ViewPager. The first tab is limited by the "unfinished"
 * argument and the second is unfiltered. A publish button opens the class list, which slides in
 * from the bottom.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Intent
import android.graphics.Color
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import app.annotation.VersionTag
import com.ll100.bang_english.R
import com.ll100.leaf.ui.common.BaseFragment
import kotterknife.bindView
import org.jetbrains.anko.intentFor

@VersionTag(R.layout.fragment_teacher_homework_container)
class TeacherHomeworkContainerFragment: BaseFragment() {

	val viewPager: ViewPager by bindView(R.id.teacher_homework_view_pager)
	val tabLayout: TabLayout by bindView(R.id.teacher_homework_tab_layout)
	val publishTextView: TextView by bindView(R.id.publish_text_view)

	override fun setupViews() {
		view?.setBackgroundColor(Color.parseColor("#8F8F8F"))

		// childFragmentManager is used because the pages are fragments nested inside this
		// fragment.
		viewPager.adapter = HomeworkPagerAdapter(childFragmentManager)

		tabLayout.setupWithViewPager(viewPager)

		publishTextView.setOnClickListener {
			startActivityForResult(userBaseActivity.intentFor<ClazzListActivity>().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT), 0)
			userBaseActivity.overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)
		}
	}

	inner class HomeworkPagerAdapter(fm: FragmentManager): FragmentPagerAdapter(fm) {

		/**
		 * Indexed by page position, so its size must stay equal to getCount.
		 */
		private val pageTitles = arrayOf("未完成", "全部作业")

		override fun getItem(position: Int): Fragment {
			// Position 0 gets the "unfinished" filter, and every other position gets null.
			if (position == 0) {
				return WorkathonListFragment.newInstance("unfinished")
			}
			return WorkathonListFragment.newInstance(null)
		}

		override fun getPageTitle(position: Int): CharSequence? {
			return pageTitles[position]
		}

		override fun getCount(): Int {
			// Must match the number of titles and the two cases handled in getItem.
			return 2
		}
	}


}

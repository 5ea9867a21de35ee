/*
 * Shows a tabbed ViewPager of homework pages with a popup menu that filters them by subject.
 * setupContent builds the pager adapter from the current subject and an empty search text, links
 * the tabs to the pager, creates the PopupMenu anchored on the filter icon, then waits for the
 * cached or requested subject list on the main thread. With exactly one subject the filter icon is
 * hidden; otherwise clicking it rebuilds and opens the menu. Picking an entry records the index
 * and subject, swaps the icon, and pushes the subject into every page fragment the adapter holds.
 */
package com.ll100.leaf.ui.student_homework

import app.annotation.VersionTag
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_english.R
import com.ll100.leaf.model.Subject
import com.ll100.leaf.ui.common.BaseFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView

@VersionTag(R.layout.fragment_homework_container)
class HomeworkContainerFragment : BaseFragment() {
    lateinit var recycleAdapter: HomeworkPagerAdapter
    /**
     * Created in setupContent; showSubjectMenu must not run before that.
     */
    lateinit var popupMenu: PopupMenu
    var selectedSubject: Subject? = null
    val subjectFilter: ImageView by bindView(R.id.subject_filter)
    val viewPager: ViewPager by bindView(R.id.teacher_homework_view_pager)
    val tabLayout: TabLayout by bindView(R.id.teacher_homework_tab_layout)
    /**
     * Id of the checked menu entry: 0 means all subjects, n means subjects[n - 1].
     */
    var selectedFilterIndex = 0

    private fun showSubjectMenu(subjects: ArrayList<Subject>) {
        // Cleared before inflating so repeated opens do not stack duplicate entries.
        popupMenu.menu.clear()
        popupMenu.inflate(R.menu.subject_filter_menu)
        // The all-subjects entry takes id 0, which the click handler treats as no filter.
        val allSubjectItem = popupMenu.menu.add(
            R.id.filter_group,
            0,
            0,
            "全部"
        )
        allSubjectItem.isCheckable = true
        subjects.forEachIndexed { index, subject ->
            val menuItem =
                popupMenu.menu.add(R.id.filter_group, index + 1, index + 1, subject.name)
            menuItem.isCheckable = true
        }
        // Restores the check mark from the previous choice; findItem looks up by id, which equals
        // the stored index.
        popupMenu.menu.findItem(selectedFilterIndex)?.isChecked = true
        popupMenu.show()
        // Re-registered on every open, replacing the previous listener, so it always sees the
        // current subject list.
        popupMenu.setOnMenuItemClickListener { item ->
            if (item.itemId == 0) {
                subjectFilter.setImageDrawable(
                    ContextCompat.getDrawable(
                        userBaseActivity,
                        R.drawable.ic_filter
                    )
                )
            } else {
                subjectFilter.setImageDrawable(
                    ContextCompat.getDrawable(
                        userBaseActivity,
                        R.drawable.ic_filter_full
                    )
                )
            }
            item.isChecked = true
            selectedFilterIndex = item.itemId
            // For example, tapping the entry with id 2 selects subjects[1]; id 0 clears the filter
            // to null.
            selectedSubject = if (selectedFilterIndex == 0) {
                null
            } else {
                subjects[selectedFilterIndex - 1]
            }
            // Existing page fragments get the new subject directly instead of the adapter being
            // rebuilt.
            recycleAdapter.fragments.forEach { fragment ->
                fragment.course = selectedSubject
            }
            return@setOnMenuItemClickListener true
        }
    }

    private var searchText: String = ""

    private fun setupViewPager() {
        recycleAdapter =
            HomeworkPagerAdapter(
                childFragmentManager,
                selectedSubject,
                searchText
            )
        viewPager.adapter = recycleAdapter
        recycleAdapter.notifyDataSetChanged()
        tabLayout.setupWithViewPager(viewPager)
    }

    override fun setupContent() {
        view?.setBackgroundColor(Color.parseColor("#8F8F8F"))

        setupViewPager()

        popupMenu = PopupMenu(userBaseActivity, subjectFilter)
        // The subjects may come from a request on a background thread, so they are handled on the
        // main thread and the subscription is kept until they arrive.
        userBaseActivity.session.subjectsCache.getOrRequestDefault().observeOn(AndroidSchedulers.mainThread()).subscribe({ subjects ->
            if (subjects.size == 1) {
                subjectFilter.visibility = View.GONE
                return@subscribe
            }
            subjectFilter.setOnClickListener { _ ->
                showSubjectMenu(subjects)
            }
        }, { _ -> })
    }

}

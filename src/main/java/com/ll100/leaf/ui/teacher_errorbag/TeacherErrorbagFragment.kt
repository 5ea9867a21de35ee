/*
 * Shows one tab per school class in a ViewPager, with each tab holding a StatisticClazzFragment.
 * initData loads the classes, then picks a schoolbook, and builds the pager only after both steps
 * succeed. The filter text opens FilterMainActivity with the current filter fields as extras. Its
 * result overwrites those fields, gives the visible page a v2 schoolbook that carries a subject,
 * and refreshes that page. The adapter reads clazzes on every call, so clazzes must be filled
 * before setupViewPager runs.
 */
package com.ll100.leaf.ui.teacher_errorbag

import android.content.Intent
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import app.annotation.VersionTag
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_english.R
import com.ll100.leaf.account.Clazz
import com.ll100.leaf.account.Schoolbook
import com.ll100.leaf.account.UserProfile
import com.ll100.leaf.api.request.TeachershipSchoolbookRequest2
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.CoursewarePackage
import com.ll100.leaf.model.CoursewareUnits
import com.ll100.leaf.model.QuestionCategory
import com.ll100.leaf.model.SchoolClass
import com.ll100.leaf.model.Subject
import com.ll100.leaf.model.Unit2
import com.ll100.leaf.ui.common.BaseFragment
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.jetbrains.anko.internals.AnkoInternals
import java.util.LinkedList

@VersionTag(R.layout.fragment_teacher_errorbag)
class TeacherErrorbagFragment : BaseFragment() {

    val filterTextView: TextView by bindView(R.id.filter_text_view)

    val tabLayout: TabLayout by bindView(R.id.teacher_errorbag_tab_layout)

    val viewPager: ViewPager by bindView(R.id.teacher_errorbag_viewpager)

    /**
     * Filter state, where null means nothing is chosen yet. It is sent to FilterMainActivity as
     * extras and replaced from its result.
     */
    var schoolbook: Schoolbook? = null
    var unitModule: CoursewareUnits? = null
    var unit: Unit2? = null
    var textbook: CoursewarePackage? = null
    var courseware: Courseware2? = null
    var category: QuestionCategory? = null
    /**
     * Starting filter values, passed as string extras and overwritten by each filter result.
     */
    var time: String = "30"
    var wrongPercent: String = "20"
    var sort: String = "created_at"

    /**
     * Tab source for the pager, replaced once loadClazzes emits.
     */
    var clazzes: ArrayList<SchoolClass> = arrayListOf()

    /**
     * Assigned only in setupViewPager, after both loads succeed.
     */
    lateinit var pagerAdapter: ClazzPagerAdapter

    lateinit var account: UserProfile

    fun setupViewPager() {
        // The child fragment manager nests the page fragments inside this fragment, and the tabs
        // take their titles from getPageTitle.
        pagerAdapter = ClazzPagerAdapter(childFragmentManager)
        viewPager.adapter = pagerAdapter
        tabLayout.setupWithViewPager(viewPager)
    }

    fun loadClazzes(): Observable<ArrayList<SchoolClass>> {
        return baseActivity().session.clazzsCache.getOrRequestDefault()
    }

    /**
     * Emits the chosen schoolbook without a request if one is set. Otherwise it requests the
     * primary teachership's schoolbook, so the account must have teacherExtra and a primary
     * teachership or the !! calls throw.
     */
    fun schoolbookObservable(): Observable<Schoolbook> {
        val filterSchoolbook = schoolbook
        return if (filterSchoolbook == null) {
            val host = baseActivity()
            val request = TeachershipSchoolbookRequest2()
            request.initEndpoint()
            request.setTeachershipId(account.teacherExtra!!.primaryTeachership!!.id)
            host.request(request)
        } else {
            Observable.just(filterSchoolbook)
        }
    }

    // Clazz of the account's primary teachership
    private var clazzList = LinkedList<Clazz>()

    override fun initData() {
        // account must be set first because schoolbookObservable reads it.
        account = currentAccount()
        loadClazzes()
                .flatMap { clazzes = it; schoolbookObservable() }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    schoolbook = it
                    setupViewPager() }) {
                    baseActivity().showError(it)
                }

        // Runs at once, without waiting for the loads above. It adds the class only when the
        // primary teachership has one.
        if (account.teacherExtra!!.primaryTeachership?.clazz != null) {
            clazzList.add(account.teacherExtra?.primaryTeachership?.clazz!!)
        }

        bindFilterClick()
    }

    fun bindFilterClick() {

        filterTextView.setOnClickListener {
            // requestCode resolves to filterRequestCode, which onActivityResult matches. Null
            // filter fields are sent as well.
            startActivityForResult(AnkoInternals.createIntent(baseActivity(), FilterMainActivity::class.java, arrayOf(
                    "schoolbook" to schoolbook,
                    "unitModule" to unitModule,
                    "unit" to unit,
                    "textbook" to textbook,
                    "courseware" to courseware,
                    "time" to time,
                    "wrongPercent" to wrongPercent,
                    "category" to category,
                    "sort" to sort)), requestCode)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Runs only when the code matches and data is present; resultCode is not checked.
        if (requestCode == filterRequestCode && data != null) {
            schoolbook = data.getSerializableExtra("schoolbook") as? Schoolbook
            unitModule = data.getSerializableExtra("unitModule") as? CoursewareUnits
            unit = data.getSerializableExtra("unit") as? Unit2
            textbook = data.getSerializableExtra("textbook") as? CoursewarePackage
            courseware = data.getSerializableExtra("courseware") as? Courseware2
            time = data.getStringExtra("time")
            wrongPercent = data.getStringExtra("wrongPercent")
            category = data.getSerializableExtra("category") as? QuestionCategory
            sort = data.getStringExtra("sort")

            // instantiateItem returns the page already made for the current tab, so only the
            // visible tab is updated. Other tabs keep their old schoolbook.
            val pagefragment = (viewPager.adapter?.instantiateItem(viewPager, viewPager.currentItem)) as StatisticClazzFragment

            // The subject is built from the filtered schoolbook's subjectId and fullname, so a
            // schoolbook must be present in the result.
            val subject = Subject()
            subject.id = schoolbook!!.subjectId
            subject.name = schoolbook!!.fullname

            val v2Schoolbook = schoolbook?.toV2Schoolbook()!!
            v2Schoolbook.subject = subject
            pagefragment.schoolbook = v2Schoolbook
            pagefragment.onRefresh()
        }
    }

    /**
     * Declared inner so it reads the outer clazzes list on each call. Each page gets its class and
     * a reference to this fragment.
     */
    inner class ClazzPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getCount(): Int {
            return clazzes.size
        }

        override fun getItem(position: Int): Fragment {
            val clazz = clazzes.get(position)
            return StatisticClazzFragment.newInstance(clazz, this@TeacherErrorbagFragment)
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return clazzes.get(position).fullname
        }
    }

    companion object {
        /**
         * Read-only view of filterRequestCode for use outside this class.
         */
        val requestCode: Int get() = filterRequestCode
        private var filterRequestCode: Int = 101
    }
}

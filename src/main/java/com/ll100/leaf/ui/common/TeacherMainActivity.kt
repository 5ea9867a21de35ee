/*
 * Hosts the teacher's five-tab main screen, where a bottom navigation menu picks pages in a view
 * pager filled by the inner pager adapter. Two badges on the menu follow session and account data
 * through EventBus events. onReady must run first: it registers for events, builds the pager,
 * selects the study tab, creates the badges and then feeds the current teacher to the notice
 * handler, because both event handlers use the badge fields. onDestroy undoes the registration.
 */
package com.ll100.leaf.ui.common

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import app.annotation.VersionTag
import com.jaeger.library.StatusBarUtil
import q.rorbin.badgeview.QBadgeView
import kotterknife.bindView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ll100.bang_english.R
import com.ll100.leaf.account.UserProfile
import com.ll100.leaf.account2.PrivacyUpdateChecker
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.ui.common.account.AccountAware
import com.ll100.leaf.ui.common.other.CompatibilityChecker
import com.ll100.leaf.ui.common.widget.MainViewPager
import com.ll100.leaf.ui.common.widget.NoticeDialog
import com.ll100.leaf.ui.teacher_cart.QuestionBoxRemovedEvent
import com.ll100.leaf.ui.teacher_errorbag.TeacherErrorbagFragment
import com.ll100.leaf.ui.teacher_homework.TeacherHomeworkContainerFragment
import com.ll100.leaf.ui.teacher_me.MainContainerFragment
import com.ll100.leaf.ui.teacher_study.TeacherStudyFragment
import com.ll100.leaf.utils.EventBusRegistrar
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

@VersionTag(value = R.layout.activity_main)
class TeacherMainActivity : AccountActivity(), AccountAware, BottomNavigationView.OnNavigationItemSelectedListener {

    val viewPager: MainViewPager by bindView(R.id.main_tab_content)
    val bottomNavigationView: BottomNavigationView by bindView(R.id.main_tab)
    /**
     * Both badge fields are set only in setupBadges, so an event handled before onReady would
     * throw on the uninitialised property.
     */
    lateinit var noticeBadge: QBadgeView
    lateinit var cartQuestionBadge: QBadgeView

    private fun setupBadges() {
        cartQuestionBadge = QBadgeView(this)
        cartQuestionBadge.setGravityOffset(20f, 2f, true)
        cartQuestionBadge.setBadgeTextSize(10f, true)

        noticeBadge = QBadgeView(this)
        noticeBadge.setGravityOffset(25f, 5f, true)
        noticeBadge.setBadgePadding(5f, true)

        // A null stored id set counts as zero selected questions.
        var cnt = session.selectedCartQuestionIdsPref.get()?.size ?: 0
        cartQuestionBadge.setBadgeNumber(cnt)

        // The index is the position of the item view among the menu view's children.
        configureBadge(cartQuestionBadge, 3)
        configureBadge(noticeBadge, 4)
    }

    override fun onBackPressed() {
        handleBackPress()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    @Subscribe
    fun onEventMainThread(account: UserProfile) {
        // An unread count of 5 gives -1, which QBadgeView draws as a plain dot, while 0 hides the
        // badge. The !! throws if the profile has no teacherExtra.
        noticeBadge.setBadgeNumber(if (account.teacherExtra!!.unreadedNoticesCount > 0) -1 else 0)
    }

    /**
     * An unlisted item id leaves the page unchanged but still returns true, so that item is shown
     * as selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.teacher_homework) {
            viewPager.currentItem = 0
        } else if (item.itemId == R.id.teacher_study) {
            viewPager.currentItem = 1
        } else if (item.itemId == R.id.teacher_errorbag) {
            viewPager.currentItem = 2
        } else if (item.itemId == R.id.teacher_cart) {
            viewPager.currentItem = 3
        } else if (item.itemId == R.id.teacher_me) {
            viewPager.currentItem = 4
        }
        return true
    }

    override fun onResume() {
        if (preferences.shouldShowLegacyWarning()) {
            CompatibilityChecker.showLegacyWarning(this)
        }
        PrivacyUpdateChecker(this).checkPrivacyUpdate()
        super.onResume()
    }

    @Subscribe
    fun onEventMainThread(cartQuestionSelectChanged: QuestionBoxRemovedEvent) {
        var cnt = session.selectedCartQuestionIdsPref.get()?.size ?: 0
        cartQuestionBadge.setBadgeNumber(cnt)

        // On a FragmentPagerAdapter, instantiateItem returns the fragment already added for
        // position 3, so this reaches the live cart page. The cast throws if that page is not a
        // TeacherCartFragment.
        val page = viewPager.adapter?.instantiateItem(viewPager, 3) as com.ll100.leaf.ui.teacher_cart.TeacherCartFragment
        page.actionButton.setCount(cnt)
    }

    override fun onReady(savedInstanceState: Bundle?) {
        EventBusRegistrar.registerIfNeeded(this)

        bottomNavigationView.inflateMenu(R.menu.teacher_main_menu)
        viewPager.adapter = PagerAdapter(supportFragmentManager, pageCount)
        // A limit equal to the page count keeps all five pages alive, so the cart page is always
        // there for the handler above.
        viewPager.offscreenPageLimit = pageCount
        viewPager.currentItem = 1
        bottomNavigationView.selectedItemId = R.id.teacher_study
        // The listener is attached after the study item is selected, so that selection does not
        // pass through onNavigationItemSelected.
        bottomNavigationView.setOnNavigationItemSelectedListener(this)

        if (Build.VERSION.SDK_INT > 19) {
            StatusBarUtil.setTranslucentForImageView(this, null)
        }

        setupBadges()
        onEventMainThread(requireTeacher())
        // The account is attached 1000 ms after setup, on the main thread.
        Handler().postDelayed({ attachAccount(this, requireAccount()) }, 1000)

        NoticeDialog.acknowledge(this)
    }

    private fun configureBadge(badge: QBadgeView, index: Int) {
        badge.setShowShadow(false)
        badge.setExactMode(true)
        badge.setBadgeGravity(8388661) // top | end

        // The first child of the BottomNavigationView is cast to its menu view.
        val view = bottomNavigationView.getChildAt(0) as BottomNavigationMenuView
        badge.bindTarget(view.getChildAt(index))
        badge.setBadgeTextSize(10f, true)
    }

    inner class PagerAdapter(fm: FragmentManager, private var pageCount: Int) : FragmentPagerAdapter(fm) {

        /**
         * Every position other than 0 to 3, including 4, gets a MainContainerFragment.
         */
        override fun getItem(i: Int): androidx.fragment.app.Fragment {
            return when (i) {
                0 -> TeacherHomeworkContainerFragment()
                1 -> TeacherStudyFragment()
                2 -> TeacherErrorbagFragment()
                3 -> com.ll100.leaf.ui.teacher_cart.TeacherCartFragment()
                else -> MainContainerFragment()
            }
        }

        override fun getCount(): Int {
            return pageCount
        }
    }

    companion object {
        /**
         * One value sets both the adapter's page count and the offscreen page limit.
         */
        private var pageCount = 5
    }
}

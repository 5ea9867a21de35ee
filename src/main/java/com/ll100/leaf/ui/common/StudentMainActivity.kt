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
import com.ll100.leaf.ui.common.account.AccountSession
import com.ll100.leaf.ui.common.other.CompatibilityChecker
import com.ll100.leaf.ui.common.school.SelectCityGradeDialog
import com.ll100.leaf.ui.common.widget.MainViewPager
import com.ll100.leaf.ui.common.widget.NoticeDialog
import com.ll100.leaf.ui.student_homework.HomeworkContainerFragment
import com.ll100.leaf.ui.student_homework.HomeworkStub
import com.ll100.leaf.ui.student_me.MainContainerFragment
import com.ll100.leaf.ui.student_study.StudentStudyFragment
import com.ll100.leaf.utils.EventBusRegistrar
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Main screen for a student account: a bottom navigation bar drives a pager whose pages are built
 * in onReady, with badges on the homework and last tabs.
 */
@VersionTag(value = R.layout.activity_main)
class StudentMainActivity : AccountActivity(), AccountAware, BottomNavigationView.OnNavigationItemSelectedListener {

    val viewPager: MainViewPager by bindView(R.id.main_tab_content)
    val bottomNavigationView: BottomNavigationView by bindView(R.id.main_tab)
    lateinit var homeworkBadge: QBadgeView
    lateinit var noticeBadge: QBadgeView

    /**
     * Page order here must match the item order of the inflated menu, because badges and
     * navigation use the same positions.
     */
    private val fragments: MutableList<androidx.fragment.app.Fragment> = mutableListOf()

    private fun setupBadges() {
        homeworkBadge = QBadgeView(this)
        homeworkBadge.setGravityOffset(20f, 2f, true)
        homeworkBadge.setBadgeTextSize(10f, true)

        noticeBadge = QBadgeView(this)
        noticeBadge.setGravityOffset(25f, 5f, true)
        noticeBadge.setBadgePadding(5f, true)

        configureBadge(homeworkBadge, 0)
        // The notice badge goes on the last tab, so its index follows whether the error-bag page
        // was added: 3 with it, 2 without.
        configureBadge(noticeBadge, fragments.size - 1)
    }

    override fun onBackPressed() {
        handleBackPress()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Called both by EventBus and directly from onReady, so setupBadges must run first or the
     * lateinit badges throw.
     */
    @Subscribe
    fun onEventMainThread(account: UserProfile) {
        homeworkBadge.setBadgeNumber(account.studentExtra!!.unfinishedHomeworksCount)
        // A value of -1 shows a dot without a number; unread notices are flagged, not counted.
        noticeBadge.setBadgeNumber(if (account.studentExtra!!.unreadedNoticesCount > 0) -1 else 0)
    }

    /**
     * These indices assume the error-bag page exists; without it, the student_me item is absent
     * and index 2 is the last page.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.student_homework) {
            viewPager.currentItem = 0
        } else if (item.itemId == R.id.student_study) {
            viewPager.currentItem = 1
        } else if (item.itemId == R.id.student_errorbag) {
            viewPager.currentItem = 2
        } else if (item.itemId == R.id.student_me) {
            viewPager.currentItem = 3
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

    /**
     * Jumps to index 2 and casts that page to the error-bag fragment; when that page is hidden,
     * index 2 holds a different fragment and the cast fails.
     */
    @Subscribe
    fun onEventMainThread(event: HomeworkStub) {
        viewPager.currentItem = 2

        val page = viewPager.adapter?.instantiateItem(viewPager, 2) as com.ll100.leaf.ui.student_errorbag.MainContainerFragment
        page.loadCategories()
    }

    /**
     * Menu and page list are both chosen from the same shouldHideErrorBag check so tab positions
     * and pages stay aligned.
     */
    override fun onReady(savedInstanceState: Bundle?) {
        EventBusRegistrar.registerIfNeeded(this)
        val account = requireStudent()

        fragments.clear()
        fragments.add(HomeworkContainerFragment())
        fragments.add(StudentStudyFragment())
        if (!shouldHideErrorBag(account)) {
            fragments.add(com.ll100.leaf.ui.student_errorbag.MainContainerFragment())
        }
        fragments.add(MainContainerFragment())

        if (!shouldHideErrorBag(account)) {
            bottomNavigationView.inflateMenu(R.menu.student_main_menu)
        } else {
            bottomNavigationView.inflateMenu(R.menu.student_main_menu_without_errorbag)
        }

        bottomNavigationView.setOnNavigationItemSelectedListener(this)
        bottomNavigationView.selectedItemId = R.id.student_study

        viewPager.adapter = MainPagerAdapter(supportFragmentManager, fragments)
        // Setting the limit to the page count keeps every page alive, so instantiateItem returns
        // the existing fragment instead of a new one.
        viewPager.offscreenPageLimit = fragments.size
        viewPager.currentItem = 1

        setupBadges()
        onEventMainThread(account)

        NoticeDialog.acknowledge(this)
        SelectCityGradeDialog.show(this, account)
        AccountSession.attach(this, session)

        if (Build.VERSION.SDK_INT > 19) {
            StatusBarUtil.setTranslucentForImageView(this, 0, null)
        }

        // The account is attached one second after setup rather than immediately.
        Handler().postDelayed({ attachAccount(this, requireAccount()) }, 1000)
    }

    /**
     * The error bag is hidden only when personal purchase is not allowed and membership has also
     * expired.
     */
    fun shouldHideErrorBag(account: UserProfile): Boolean {
        return !account.allowPersonalPurchase() && account.isMemberExpired()
    }

    private fun configureBadge(badge: QBadgeView, index: Int) {
        badge.setShowShadow(false)
        badge.setExactMode(true)
        // 8388661 is Gravity.TOP | Gravity.END, so the badge sits at the upper end corner of its
        // tab.
        badge.setBadgeGravity(8388661) // top | end

        // The first child of BottomNavigationView is its menu view; its children are the tab item
        // views, indexed in menu order.
        val view = bottomNavigationView.getChildAt(0) as BottomNavigationMenuView
        badge.bindTarget(view.getChildAt(index))
        badge.setBadgeTextSize(10f, true)
    }

    /**
     * Serves pages from the list built in onReady, so page i is fragments[i].
     */
    inner class MainPagerAdapter(fm: FragmentManager, mainFragments: List<androidx.fragment.app.Fragment>) : FragmentPagerAdapter(fm) {
        private val fragments: List<androidx.fragment.app.Fragment> = mainFragments
        override fun getItem(i: Int): androidx.fragment.app.Fragment {
            return fragments[i]
        }

        override fun getCount(): Int {
            return fragments.size
        }
    }
}

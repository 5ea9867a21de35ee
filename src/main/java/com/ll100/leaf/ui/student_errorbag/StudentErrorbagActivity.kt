/*
 * Shows a student's error bag for the schoolbook taken from an intent's statistic, split into
 * unit, schoolbook and category tabs. onReady reads the subject and statistic, creates the three
 * fragments and attaches the pager once. It then pushes the current account into each fragment and
 * into the VIP banner. Account events from EventBus repeat that push, and reminder events refresh
 * the category tab. The toolbar menu opens a popup whose two entries open
 * SelectQuestionContainerActivity in redo or strengthen mode on the visible tab, provided the
 * subject is subscribed.
 */
package com.ll100.leaf.ui.student_errorbag

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import app.annotation.VersionTag
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_english.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.d.placeholder.ReminderPlaceholder
import com.ll100.leaf.d.reminder.AccountReminderDialog
import com.ll100.leaf.account.UserProfile
import com.ll100.leaf.model.SubjectProgress as ErrorbagStatistic
import com.ll100.leaf.model.Textbook as Schoolbook
import com.ll100.leaf.model.Subject
import com.ll100.leaf.ui.common.account.VipWarningView
import com.ll100.leaf.utils.EventBusRegistrar
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.intentFor
import kotterknife.bindView

@VersionTag(R.layout.fragment_errorbag_container)
class StudentErrorbagActivity : AccountActivity() {
    val vipWarningView by bindView<VipWarningView>(R.id.errorbag_vip_warning)
    val viewPager by bindView<ViewPager>(R.id.errorbag_viewpager)
    val tabLayout by bindView<TabLayout>(R.id.errorbag_tab_layout)
    val volumeTextView by bindView<TextView>(R.id.volume_name_text)

    lateinit var errorbagUnitModuleFragment: UnitErrorbagFragment
    lateinit var errorbagTextbookFragment: SchoolbookErrorbagFragment
    lateinit var errorbagCategoryListFragment: ErrorbagCategoryFragment

    lateinit var schoolbook: Schoolbook
    lateinit var account: UserProfile
    lateinit var statistic: ErrorbagStatistic
    lateinit var subject: Subject

    /**
     * This passes the schoolbook, type "redo", the visible tab index and a menu label, so the
     * selection screen opens on the same tab the student was viewing.
     */
    private fun startRedo() {
        val pairs = arrayOf<Pair<String, Any?>>(
                "schoolbook" to schoolbook,
                "type" to "redo",
                "currentPosition" to viewPager.currentItem,
                "menuString" to "开始重做")
        val bundle = Bundle()
        // Only non-null values are copied into the bundle, each through its own single-pair
        // bundleOf; all four values here are non-null.
        for (pair in pairs) {
            if (pair.second != null) {
                bundle.putAll(bundleOf(pair.first to pair.second!!))
            }
        }
        bundle.putBoolean("intentInBottomOutBottom", true)
        startActivity(intentFor<SelectQuestionContainerActivity>().putExtras(bundle))
        // A slide-in animation is used for the entering screen, and 0 leaves this activity's exit
        // unanimated.
        overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)
    }

    /**
     * This matches startRedo except that the type is "strengthen" and the label differs. Both must
     * keep the keys SelectQuestionContainerActivity reads: "schoolbook", "type" and
     * "currentPosition".
     */
    private fun startStrengthen() {
        val pairs = arrayOf<Pair<String, Any?>>(
                "schoolbook" to schoolbook,
                "type" to "strengthen",
                "currentPosition" to viewPager.currentItem,
                "menuString" to "开始练习")
        val bundle = Bundle()
        for (pair in pairs) {
            if (pair.second != null) {
                bundle.putAll(bundleOf(pair.first to pair.second!!))
            }
        }
        bundle.putBoolean("intentInBottomOutBottom", true)
        startActivity(intentFor<SelectQuestionContainerActivity>().putExtras(bundle))
        overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)
    }

    private fun showActionPopupWindow() {
        val popupWindow = PopupWindow(this)
        val view = LayoutInflater.from(this).inflate(R.layout.pop_add, null)
        popupWindow.contentView = view

        popupWindow.width = ViewGroup.LayoutParams.WRAP_CONTENT
        popupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
        // A fully transparent background drawable is set so that the popup, with
        // isOutsideTouchable, closes on touches outside it.
        popupWindow.setBackgroundDrawable(ColorDrawable(0x00000000))
        popupWindow.isFocusable = true
        popupWindow.isTouchable = true
        popupWindow.isOutsideTouchable = true

        // The activity window is dimmed to 0.9 alpha while the popup is open, and the dismiss
        // listener sets it back to 1.
        val layoutParams = window.attributes
        layoutParams.alpha = 0.9f
        window.attributes = layoutParams
        popupWindow.setOnDismissListener {
            val windowAttributes = window.attributes
            windowAttributes.alpha = 1f
            window.attributes = windowAttributes
        }
        // The popup is anchored below the toolbar menu button and shifted 150 pixels to the left.
        popupWindow.showAsDropDown(menuButton, -150, 0)

        val repeat = popupWindow.contentView.findViewById<TextView>(R.id.popup_window_repeat)
        val strength = popupWindow.contentView.findViewById<TextView>(R.id.popup_window_strength)
        // Subscription is checked here against the schoolbook's subject, while the VIP banner uses
        // the subject from the intent.
        val ticketCode = schoolbook.subject.ticketCode
        // Without a subscription, a reminder dialog appears and the popup stays open; otherwise
        // the popup closes before the selection screen starts.
        repeat.setOnClickListener {
            if (!account.subscribed(ticketCode)) {
                AccountReminderDialog(this, preferences, account, ticketCode).show()
            } else {
                popupWindow.dismiss()
                startRedo()
            }
        }
        strength.setOnClickListener {
            if (!account.subscribed(ticketCode)) {
                AccountReminderDialog(this, preferences, account, ticketCode).show()
            } else {
                popupWindow.dismiss()
                startStrengthen()
            }
        }
    }

    /**
     * Unregistering from the default EventBus before teardown stops further account and reminder
     * events from reaching this activity.
     */
    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Each posted UserProfile replaces the stored account and is pushed again to the banner and to
     * all three fragments.
     */
    @Subscribe
    fun onEventMainThread(account: UserProfile) {
        applyAccount(account)
    }

    override fun onReady(savedInstanceState: Bundle?) {
        super.onReady(savedInstanceState)
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))
        EventBusRegistrar.registerIfNeeded(this)
        vipWarningView.dividerView.visibility = View.GONE
        // requireStudent supplies the starting account; the "subject" and "errorbagStatistic"
        // extras must be present, or the casts fail.
        account = requireStudent()
        subject = (intent.getSerializableExtra("subject") as Subject)
        statistic = (intent.getSerializableExtra("errorbagStatistic") as ErrorbagStatistic)
        schoolbook = statistic.schoolbook
        setToolbarTitle(subject.name)

        volumeTextView.text = schoolbook.fullname
        // The fragments must be built before the pager adapter and applyAccount, because both read
        // these lateinit fields.
        errorbagUnitModuleFragment = UnitErrorbagFragment.newInstance(schoolbook)
        errorbagTextbookFragment = SchoolbookErrorbagFragment.newInstance(schoolbook)
        errorbagCategoryListFragment = ErrorbagCategoryFragment.newInstance(schoolbook)

        // The adapter is attached only when none is set, so the existing adapter and tab wiring
        // are kept if one is already present.
        if (viewPager.adapter == null) {
            viewPager.adapter = ErrorbagPagerAdapter(supportFragmentManager)
            tabLayout.setupWithViewPager(viewPager)
        }

        applyAccount(account)
        // The 强化 menu item opens the redo/strengthen popup.
        setMenuAction("强化", View.OnClickListener {
            showActionPopupWindow()
        })
    }

    /**
     * A reminder event reloads only the category tab; the other two tabs are left as they are.
     */
    @Subscribe
    fun onEventMainThread(event: ReminderPlaceholder) {
        errorbagCategoryListFragment.onRefresh()
    }

    /**
     * A subscribed account hides the banner; otherwise the banner is shown and bound to the
     * account and the subject's ticket code.
     */
    private fun refreshVipWarning(account: UserProfile) {
        val ticketCode = subject.ticketCode
        if (account.subscribed(ticketCode)) {
            vipWarningView.visibility = View.GONE
        } else {
            vipWarningView.visibility = View.VISIBLE
            vipWarningView.bind(account, preferences, ticketCode, this)
        }
    }

    /**
     * The account is stored first, then passed to the banner and the three fragments; the
     * fragments created in onReady must already exist.
     */
    private fun applyAccount(account: UserProfile) {
        this.account = account
        refreshVipWarning(account)
        errorbagUnitModuleFragment.account = account
        errorbagTextbookFragment.account = account
        errorbagCategoryListFragment.account = account
    }

    inner class ErrorbagPagerAdapter(fm: FragmentManager) : androidx.fragment.app.FragmentStatePagerAdapter(fm) {

        /**
         * Positions 0 and 1 pick the unit and schoolbook fragments; every other position falls
         * through to the category fragment.
         */
        override fun getItem(position: Int): Fragment {
            if (position == 0) {
                return errorbagUnitModuleFragment
            } else if (position == 1) {
                return errorbagTextbookFragment
            }
            return errorbagCategoryListFragment
        }

        private val titles = arrayOf("同步", "综合", "题型")
        override fun getPageTitle(position: Int): CharSequence? {
            return titles[position]
        }

        override fun getCount(): Int {
            // Show 3 total pages.
            return titles.size
        }

        /**
         * Returning null saves no pager state from this adapter.
         */
        override fun saveState(): Parcelable? = null

    }

}

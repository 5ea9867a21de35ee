/*
 * Robolectric tests cover the membership screen reached from the student me tab and the
 * notify-parent flow on paid content. They read the membership row for each subject and the order
 * list, and compare the end dates shown with the seeded or granted subscriptions in server.state.
 * They also check requireAccount().subscribed and confirm that the server records the parent
 * notice. openMemberInfo signs in again on every call, so each test starts from a fresh main
 * screen.
 */
package com.ll100.leaf.ui.student_me

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ll100.bang_english.R
import com.ll100.leaf.AppTest
import com.ll100.leaf.d.reminder.AccountReminderDialog
import com.ll100.leaf.ui.student_errorbag.ErrorbagSubjectFragment
import com.ll100.leaf.ui.student_errorbag.StudentErrorbagActivity
import com.ll100.leaf.utils.DateFormatter
import leafserver.parseTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class MemberInfoTest : AppTest() {
    /** From the student main screen: the me tab, then "会员信息". */
    private fun openMemberInfo(): MemberInfoActivity {
        val main = signIn("student_li", "study123")
        openMeTab(main)
        main.click(R.id.student_container_member_info)
        return follow(main) as MemberInfoActivity
    }

    /** The membership row of [subject], with the text it shows for the subscription. */
    private fun MemberInfoActivity.memberDate(subject: String): String {
        // The row is found by its subject text before its date view is read, so a date from
        // another row cannot be read instead.
        val row = row(view(R.id.member_date_recycle), subject)
        return row.findViewById<android.widget.TextView>(R.id.member_date_text).text.toString()
    }

    /**
     * Converts an ISO time from the server state into the Chinese date pattern the screen uses, so
     * both sides of the assertion go through the same formatter.
     */
    private fun chineseDate(iso: String) = DateFormatter.formatDate(Date.from(parseTime(iso).toInstant()), DateFormatter.getChineseDatePattern())

    @Test
    fun theMemberInfoListsTheSubjectsMembershipsAndThePaidOrders() {
        val info = openMemberInfo()
        assertEquals("尚未开通", info.memberDate("数学"))
        val orders = info.view<RecyclerView>(R.id.vip_achieve_list)
        val order = row(orders, "英语会员 一年")
        assertTrue(order.hasText("¥98.00"))
        assertTrue(order.hasText("已完成"))
        // The seed's unpaid order must be missing, leaving only the paid order above.
        assertFalse(orders.hasText("数学会员 一年")) // an unpaid order is left out
        assertEquals(View.VISIBLE, info.view<View>(R.id.order_layout).visibility)
    }

    @Test
    fun aSubscriptionRunOutShowsItsPastEndAndTheAccountIsNotSubscribed() {
        val info = openMemberInfo()
        // single fails unless the seed holds exactly one subscription for user id 11.
        val expiry = server.state.seed.subscriptions.single { it.userId == 11L }.expiredOn
        // Checks the test's premise: the seeded expiry lies before the server clock, so the
        // account must read as not subscribed.
        assertTrue(parseTime(expiry).isBefore(server.state.now()))
        assertEquals(chineseDate(expiry), info.memberDate("英语"))
        assertFalse(info.requireAccount().subscribed("english-member"))
    }

    @Test
    fun aSubscriptionGivenByTheTestShowsItsEndAndTheAccountIsSubscribed() {
        // The grant happens before openMemberInfo signs in, so the account loaded at sign-in
        // already includes it.
        val granted = server.state.grantSubscription("student_li", "english-member", 30)
        val info = openMemberInfo()
        assertEquals(chineseDate(granted.expiredOn), info.memberDate("英语"))
        assertTrue(info.requireAccount().subscribed("english-member"))
        // The grant covers only the English membership, so maths stays unopened.
        assertEquals("尚未开通", info.memberDate("数学"))
    }

    @Test
    fun aStudentOnPaidContentNotifiesAParentWhichTheServerRecords() {
        val main = signIn("student_li", "study123") as AppCompatActivity
        main.view<BottomNavigationView>(R.id.main_tab).selectedItemId = R.id.student_errorbag
        val subjects = main.supportFragmentManager.fragments.filterIsInstance<ErrorbagSubjectFragment>().single().subjectRecycleView
        // There are two nested row lookups: first the English subject row, then the textbook tile
        // inside that row's grid.
        row(row(subjects, "英语").findViewById(R.id.study_unit_recommend_grid), "七年级上册").performClick()
        val book = follow(main) as StudentErrorbagActivity

        // The warning's button opens the reminder dialog that is read just below.
        book.vipWarningView.actionButton.performClick()
        val reminder = ShadowDialog.getLatestDialog() as AccountReminderDialog
        assertEquals("通知家长", reminder.remindTitleTextView.text.toString())
        reminder.actionButton.performClick()
        // The confirmation appears only after the server call returns, so the test polls for it.
        waitFor("the parent notified") { alertMessage() == "已通知家长" }
        val introduction = server.state.introductions.single()
        // The two fields are compared as a pair, so one failure reports both.
        assertEquals(11L to "english-member", introduction.studentId to introduction.ticketCode)
    }
}

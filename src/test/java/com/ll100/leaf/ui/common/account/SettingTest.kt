/*
 * Shared helpers and Robolectric tests for the settings screen, which is reached from either
 * role's main screen. clickPositive confirms the newest alert dialog. openSettings selects the
 * "me" tab and opens the settings entry, choosing ids by the class of the main activity. The tests
 * toggle the anti-blue-light switch and follow the logout confirmation, with sessions still live
 * or already revoked on the server.
 */
package com.ll100.leaf.ui.common.account

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ll100.bang_english.R
import com.ll100.leaf.AppTest
import com.ll100.leaf.base.AppConfig2
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.ui.common.TeacherMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Clicks the positive button of the newest alert dialog. */
internal fun clickPositive() {
    (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    // Draining the main looper runs the work posted by the click, so callers can assert on the
    // resulting screen or state right away.
    shadowOf(Looper.getMainLooper()).idle()
}

/** From a main screen: the "me" tab, then its settings entry. */
internal fun AppTest.openSettings(main: Activity): Activity {
    val teacher = main is TeacherMainActivity
    // Both main screens share the main_tab view but use different menu ids, so the tab and entry
    // ids are picked by the activity's class.
    main.view<BottomNavigationView>(R.id.main_tab).selectedItemId = if (teacher) R.id.teacher_me else R.id.student_me
    val entry = if (teacher) R.id.teacher_container_setting else R.id.student_container_setting
    // The settings entry belongs to the tab's content, which need not exist the moment the tab is
    // selected, so clicking at once could find no view.
    waitFor("the me tab") { main.findViewById<View>(entry) != null }
    main.click(entry)
    return follow(main).also { assertTrue(it is SettingActivity) }
}

@RunWith(RobolectricTestRunner::class)
class SettingTest : AppTest() {
    @Test
    fun theAntiBlueLightSwitchIsKeptAndTintsTheNextScreenOnResume() {
        val settings = openSettings(signIn("teacher_wang", "teach123"))
        settings.view<SwitchCompat>(R.id.setting_anti_blue_light_switch).performClick()
        assertEquals(View.VISIBLE, (settings as BaseActivity).nightModeView.visibility)
        // A fresh AppConfig2 loaded from the same preferences shows the switch state was written
        // to storage, not just held by the open screen.
        assertTrue(AppConfig2(app.sharedPreferences2).apply { loadSettings() }.antiBlueLight)

        settings.click(R.id.setting_permissions)
        val about = follow(settings)
        assertTrue(about is AboutPermissionsActivity)
        assertEquals(View.VISIBLE, (about as BaseActivity).nightModeView.visibility)
    }

    @Test
    fun aStudentLogsOutFromSettingsWhichRevokesTheTokenAndTheNextLaunchAsksToSignIn() {
        val settings = openSettings(signIn("student_li", "study123"))
        assertEquals(1, server.state.activeSessionCount("student_li"))
        settings.click(R.id.setting_logout_button)
        clickPositive()
        assertTrue(follow(settings) is SessionActivity)
        assertEquals(0, server.state.activeSessionCount("student_li"))
        assertNull(app.accountManager.accountPref.get())
        assertTrue(launch() is SessionActivity)
    }

    @Test
    fun aLogoutWhoseRevokeFailsStillSignsOut() {
        val settings = openSettings(signIn("student_li", "study123"))
        // With every session already revoked, the logout's revoke call cannot succeed, yet the app
        // must still clear the account and return to sign-in.
        server.state.sessions.forEach { it.revoked = true }
        settings.click(R.id.setting_logout_button)
        clickPositive()
        assertTrue(follow(settings) is SessionActivity)
        assertNull(app.accountManager.accountPref.get())
    }
}

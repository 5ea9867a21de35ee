/*
 * Robolectric tests of the sign-in flow against the test server, whose state records sessions,
 * failed logins, captcha answers and sent SMS codes. Each test types into the session screen and
 * clicks login. It then waits on that state or on a dialog before checking which activity was
 * started. dialogWith polls for a dialog built after a network reply, and confirm presses its
 * positive button and drains the looper, so multi-step dialogs run in order.
 */
package com.ll100.leaf.ui.common.account

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.ll100.bang_english.R
import com.ll100.leaf.AppTest
import com.ll100.leaf.base.SessionTokenHolder
import com.ll100.leaf.model.AuthSession
import com.ll100.leaf.ui.common.StudentMainActivity
import com.ll100.leaf.ui.common.TeacherMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SignInTest : AppTest() {
    /**
     * A getter, so every use reads the server's current state object rather than one captured when
     * the test instance was built.
     */
    private val state get() = server.state

    /** The showing alert dialog that holds the view [id]. */
    private fun dialogWith(id: Int): AlertDialog {
        var found: AlertDialog? = null
        waitFor("a dialog holding ${app.resources.getResourceEntryName(id)}") {
            // Only a showing dialog that already contains the view counts, so an older dialog
            // still on record, or one not yet filled in, is skipped.
            found = (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)?.takeIf { it.isShowing && it.findViewById<View>(id) != null }
            found != null
        }
        return found!!
    }

    private fun AlertDialog.confirm() {
        getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun submit(login: String, password: String): SessionActivity {
        // Every submit starts from a fresh launch; the cast fails the test if that launch opens
        // any screen other than SessionActivity.
        val session = launch() as SessionActivity
        session.type(R.id.session_login_edittext, login)
        session.type(R.id.session_password_edittext, password)
        session.click(R.id.session_login_button)
        return session
    }

    @Test
    fun aStudentSignsInToTheStudentMainScreenAndTheTokenIsStored() {
        assertTrue(signIn("student_li", "study123") is StudentMainActivity)
        assertEquals(1, state.activeSessionCount("student_li"))
        // The token kept in the preferences (read back as at the next start) is the server's live one.
        val stored = SessionTokenHolder(app.sharedPreferences2).apply { restoreSession() }.getToken()
        assertEquals(state.sessions.single().accessToken, stored.accessToken)
        assertEquals(state.user("student_li")!!.usercode, app.accountManager.accountPref.get()!!.usercode)
    }

    @Test
    fun aTeacherSignsInToTheTeacherMainScreen() {
        assertTrue(signIn("teacher_wang", "teach123") is TeacherMainActivity)
        assertEquals(1, state.activeSessionCount("teacher_wang"))
    }

    @Test
    fun anEmptyFieldIsRefusedBeforeAnyRequest() {
        val session = submit("", "study123")
        assertEquals("请输入用户名或手机号", session.view<EditText>(R.id.session_login_edittext).error)
        session.type(R.id.session_login_edittext, "student_li")
        session.type(R.id.session_password_edittext, "")
        session.click(R.id.session_login_button)
        assertEquals("请输入密码", session.view<EditText>(R.id.session_password_edittext).error)
        // After the field errors, the short sleep and looper drain give any stray request time to
        // arrive. The server must then hold neither a session nor a failed login, and no activity
        // may have started.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(state.sessions.isEmpty() && state.failedLogins.isEmpty())
        assertNull(shadowOf(session).nextStartedActivity)
    }

    @Test
    fun aWrongPasswordShowsTheMessageAndStaysOnSignIn() {
        val session = submit("student_li", "wrong-password")
        // A wrong password shows the server's message as an alert, counts one failure for the
        // login and opens no session.
        waitFor("the error message") { alertMessage() == "用户名、密码或者授权码无效." }
        assertFalse(session.isFinishing)
        assertNull(shadowOf(session).nextStartedActivity)
        assertEquals(1, state.failedLoginCount("student_li"))
        assertEquals(0, state.activeSessionCount("student_li"))
    }

    @Test
    fun afterThreeFailedLoginsTheCaptchaDialogSignsInWithTheRightAnswer() {
        val session = submit("student_li", "wrong-password")
        waitFor("the first failure") { state.failedLoginCount("student_li") == 1 }
        // it runs 0 and 1, so the waits expect counts 2 and 3; each click resends the wrong
        // password still in the field.
        repeat(2) {
            session.click(R.id.session_login_button)
            waitFor("failure ${it + 2}") { state.failedLoginCount("student_li") == it + 2 }
        }
        // With three failures recorded, even the right password brings up the captcha dialog; its
        // answer is read from the server for the last issued key.
        session.type(R.id.session_password_edittext, "study123")
        session.click(R.id.session_login_button)
        val captcha = dialogWith(R.id.captcha_imagecodes_image)
        captcha.findViewById<EditText>(R.id.captcha_edit_text).setText(state.captchaAnswer(state.lastCaptchaKey()!!))
        captcha.confirm()
        assertTrue(follow(session) is StudentMainActivity)
        assertEquals(1, state.activeSessionCount("student_li"))
    }

    @Test
    fun aSessionThatRequiresTheSmsUpgradeCompletesItWithTheSentCode() {
        // student_chen's session requires the upgrade, so an SMS dialog appears and a code goes to
        // the phone on file; it is typed into that dialog's captcha_edit_text.
        val session = submit("student_chen", "study123")
        val sms = dialogWith(R.id.user_forget_password_sms_button)
        val phone = state.user("student_chen")!!.phone!!
        waitFor("the SMS code") { state.lastSmsCode(phone) != null }
        sms.findViewById<EditText>(R.id.captcha_edit_text).setText(state.lastSmsCode(phone))
        sms.confirm()
        assertTrue(follow(session) is StudentMainActivity)
        assertFalse(state.sessions.single().requireUpgrade)
        assertEquals(1, state.activeSessionCount("student_chen"))
    }

    @Test
    fun anAccountWithoutAPhoneBindsOneWithTheSentCode() {
        val session = submit("student_zhang", "study123")
        // student_zhang has no phone, so a bind dialog asks for a number; the SMS button's
        // countdown label shows the code request went out before the code is read back.
        val bind = dialogWith(R.id.bind_phone_edit_text)
        bind.findViewById<EditText>(R.id.bind_phone_edit_text).setText("13900000099")
        val smsButton = bind.findViewById<Button>(R.id.user_phone_bind_sms_button)
        smsButton.performClick()
        waitFor("the SMS countdown") { smsButton.text.startsWith("重新发送") }
        bind.findViewById<EditText>(R.id.bind_edit_text).setText(state.lastSmsCode("13900000099"))
        bind.confirm()
        assertTrue(follow(session) is StudentMainActivity)
        assertEquals("13900000099", state.user("student_zhang")!!.phone)
    }

    @Test
    fun aRequestRefusedWithoutARefreshTokenSendsTheUserBackToSignIn() {
        val main = signIn("student_li", "study123")
        waitFor("the \"me\" tab") { main.view<TextView>(R.id.student_container_info_name).text.isNotEmpty() }
        state.expireAccessTokens()
        // The holder is given a session that has only the access token, now expired on the server,
        // so the refused request has no refresh token to renew with.
        app.tokenHolder.updateToken(AuthSession().apply { accessToken = app.tokenHolder.getToken().accessToken })
        main.click(R.id.student_container_broadcast_total)
        val notices = follow(main) // loads the notices with the expired token
        var dialog: AlertDialog? = null
        waitFor("the sign-in-again message") {
            // Dialogs are matched by message among all shown ones, because another alert may be
            // newer than the sign-in-again message.
            dialog = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
                .lastOrNull { it.isShowing && shadowOf(it).message == "客户端认证失败, 请重新登陆." }
            dialog != null
        }
        dialog!!.confirm()
        assertTrue(follow(notices) is SessionActivity)
        assertNull(app.accountManager.accountPref.get())
    }
}

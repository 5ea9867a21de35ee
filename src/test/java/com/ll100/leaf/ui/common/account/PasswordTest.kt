/*
 * Walks the forgotten-password flow from the sign-in screen against the test server. requestCode
 * opens the screen and waits until the server has sent a code. Each test then enters a right or
 * wrong code, or keeps asking for codes until a captcha is required. Results are checked on the
 * server's state as well as on screens and alerts.
 */
package com.ll100.leaf.ui.common.account

import android.app.Activity
import android.app.AlertDialog
import android.widget.EditText
import com.ll100.bang_english.R
import com.ll100.leaf.AppTest
import com.ll100.leaf.ui.common.StudentMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class PasswordTest : AppTest() {
    private val phone = "13900000011" // student_li

    /** Opens the forgotten-password screen from sign-in and has an SMS code sent to [phone]. */
    private fun requestCode(session: Activity): Activity {
        session.click(R.id.session_forget_password)
        val forget = follow(session)
        assertTrue(forget is ForgetPasswordActivity)
        forget.type(R.id.user_forget_password_phone, phone)
        forget.click(R.id.user_forget_password_sms_button)
        // The sent code is read from the server's state once it exists.
        waitFor("the SMS code") { server.state.lastSmsCode(phone) != null }
        return forget
    }

    @Test
    fun aForgottenPasswordIsResetWithTheSmsCodeAndTheNewOneSignsIn() {
        val session = launch()
        val forget = requestCode(session)
        forget.type(R.id.user_forget_password_sms_edittext, server.state.lastSmsCode(phone)!!)
        forget.click(R.id.user_forget_password_submit_button)
        val reset = follow(forget)
        assertTrue(reset is ResetPasswordActivity)
        reset.type(R.id.reset_password_edittext, "newpass1")
        reset.type(R.id.reset_password_confirmation_edittext, "newpass1")
        reset.click(R.id.reset_password_submit_button)
        // The reset waits for the server's confirmation alert, and accepting it finishes the reset
        // screen.
        waitFor("the reset confirmation") { alertMessage() == "密码已重置, 请使用新密码登录" }
        clickPositive()
        assertTrue(reset.isFinishing)
        assertEquals("newpass1", server.state.user("student_li")!!.password)

        // The old password must now be refused with the server's sign-in error, and no screen may
        // start.
        session.type(R.id.session_login_edittext, "student_li")
        session.type(R.id.session_password_edittext, "study123")
        session.click(R.id.session_login_button)
        waitFor("the sign-in error") { alertMessage() == "用户名、密码或者授权码无效." }
        assertNull(shadowOf(session).nextStartedActivity)

        session.type(R.id.session_password_edittext, "newpass1")
        session.click(R.id.session_login_button)
        // The same sign-in screen reaches the student main screen with the new password.
        assertTrue(follow(session) is StudentMainActivity)
    }

    @Test
    fun aWrongSmsCodeShowsTheServersMessageAndResetsNothing() {
        val forget = requestCode(launch())
        // Any code but the sent one: if the server sent 000000 the test types 111111, otherwise
        // 000000.
        val wrong = if (server.state.lastSmsCode(phone) == "000000") "111111" else "000000"
        forget.type(R.id.user_forget_password_sms_edittext, wrong)
        forget.click(R.id.user_forget_password_submit_button)
        val code = forget.view<EditText>(R.id.user_forget_password_sms_edittext)
        waitFor("the field error") { code.error != null }
        assertEquals("不正确", code.error.toString())
        // No next screen opens, and the password on the server is unchanged.
        assertNull(shadowOf(forget).nextStartedActivity)
        assertEquals("study123", server.state.user("student_li")!!.password)
    }

    @Test
    fun aFourthSmsToOnePhoneAsksForTheCaptchaAndSendsWithTheAnswer() {
        val forget = requestCode(launch())
        // requestCode made delivery 1; these two clicks make deliveries 2 and 3.
        for (n in 2..3) {
            forget.click(R.id.user_forget_password_sms_button)
            waitFor("delivery $n") { server.state.smsDeliveries[phone] == n }
        }
        forget.click(R.id.user_forget_password_sms_button)
        waitFor("the captcha dialog") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // The fourth click shows the captcha instead of sending, so the count stays at 3.
        assertEquals(3, server.state.smsDeliveries[phone])
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The answer comes from the server for its latest captcha key, and accepting the dialog
        // sends the fourth SMS.
        dialog.findViewById<EditText>(R.id.captcha_edit_text).setText(server.state.captchaAnswer(server.state.lastCaptchaKey()!!))
        clickPositive()
        waitFor("the SMS sent with the captcha answer") { server.state.smsDeliveries[phone] == 4 }
    }
}

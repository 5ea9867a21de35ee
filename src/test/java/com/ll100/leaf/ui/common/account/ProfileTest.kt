/*
 * Edits a student's profile end to end against the test server. Each test signs in, opens the
 * profile from the me tab, and changes nickname, gender, phone, password, avatar, or city and
 * grade. It then checks both the server's state and what the screens show. Helpers select the tab,
 * answer alerts, read texts and scroll lists until a row appears. signInWithoutPhone cancels the
 * bind-phone prompt, so tests can reach accounts that have no phone.
 */
package com.ll100.leaf.ui.common.account

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ll100.bang_english.R
import com.ll100.leaf.AppTest
import com.ll100.leaf.ui.student_me.MainContainerFragment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URI
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class ProfileTest : AppTest() {
    /** Opens the "me" tab of the student main screen. */
    private fun meTab(main: Activity): MainContainerFragment {
        // Selecting the bottom navigation item switches tabs; single() then fails the test unless
        // exactly one MainContainerFragment is attached.
        main.findViewById<BottomNavigationView>(R.id.main_tab).selectedItemId = R.id.student_me
        return (main as AppCompatActivity).supportFragmentManager.fragments.filterIsInstance<MainContainerFragment>().single()
    }

    /** From the "me" tab, the edit row opens the profile. */
    private fun openProfile(main: Activity): ProfileActivity {
        meTab(main)
        // The edit row lives in the me tab, so the tab is opened before the row is clicked.
        main.click(R.id.student_container_edit)
        return follow(main) as ProfileActivity
    }

    /** Signs in a user without a phone: the sign-in screen asks to bind one; cancelling leaves the account signed in. */
    private fun signInWithoutPhone(login: String): Activity {
        val session = launch()
        session.type(R.id.session_login_edittext, login)
        session.type(R.id.session_password_edittext, "study123")
        session.click(R.id.session_login_button)
        // The negative button declines binding a phone.
        clickAlert("您的账户存在安全风险, 请先绑定手机号", DialogInterface.BUTTON_NEGATIVE)
        // Callers use this relaunch as the main screen of the signed-in account.
        return launch()
    }

    private fun clickAlert(message: String, button: Int = DialogInterface.BUTTON_POSITIVE) {
        waitFor("the alert '$message'") { alertMessage() == message }
        // Clicks the chosen button of the latest alert dialog, then drains the main looper so the
        // click's work runs before the test goes on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The row of the list that shows [text], once the list shows it (scrolling down to it). */
    private fun RecyclerView.row(text: String): View {
        var found: View? = null
        waitFor("a row showing $text") {
            // Only rows the list has laid out are its children, so each pass searches just those
            // for a view whose text matches.
            found = (0 until childCount).map { getChildAt(it) }.firstOrNull { row ->
                ArrayList<View>().also { row.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty()
            }
            // If nothing matches, the list scrolls by half its height and the next pass looks
            // again.
            if (found == null) scrollBy(0, height / 2)
            found != null
        }
        return found!!
    }

    @Test
    fun nicknameAndGenderReachTheServerAndShowAfterAReloadAlongWithTheWechatBindings() {
        val main = signIn("student_li", "study123")
        val profile = openProfile(main)
        assertEquals("李明", profile.text(R.id.student_item_name_tv))
        assertEquals("男", profile.text(R.id.student_item_gender_tv))
        // A student with a class has no city and grade rows.
        assertEquals(View.GONE, profile.findViewById<View>(R.id.location_layout).visibility)

        profile.click(R.id.student_item_name)
        val names = follow(profile) as UserNameActivity
        // A nickname of a single space must bring up the error view instead of saving.
        names.type(R.id.user_change_name_et, " ")
        names.click(R.id.submit_button)
        assertEquals(View.VISIBLE, names.findViewById<View>(R.id.error_message_view).visibility)
        names.type(R.id.user_change_name_et, "小明")
        names.click(R.id.submit_button)
        // Saving closes the name screen, and only then is the server's nickname checked.
        waitFor("the nickname saved") { names.isFinishing }
        assertEquals("小明", server.state.user("student_li")!!.nickname)

        profile.click(R.id.student_item_gender)
        // The first item of the gender list is expected to be female, both on the profile and on
        // the server.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        waitFor("the gender saved") { profile.text(R.id.student_item_gender_tv) == "女" }
        assertEquals("female", server.state.user("student_li")!!.gender)

        // The "me" tab reloads the account from the server; the profile opened again shows it.
        meTab(main).onRefresh()
        waitFor("the reloaded name") { main.text(R.id.student_container_info_name) == "小明" }
        val reloaded = openProfile(main)
        assertEquals("小明", reloaded.text(R.id.student_item_name_tv))
        assertEquals("女", reloaded.text(R.id.student_item_gender_tv))

        // The WeChat row counts one binding for this student once loaded, and row() then searches
        // its list for the binding's name.
        waitFor("the WeChat bindings") { reloaded.text(R.id.account_wechat_tv) == "1 个" }
        reloaded.click(R.id.student_item_wechat)
        val wechat = follow(reloaded) as WechatAuthenticationActivity
        wechat.findViewById<RecyclerView>(R.id.wechat_recycler_view).row("李明的微信")
    }

    @Test
    fun aStudentWithoutPhoneBindsOneWithTheSmsCode() {
        val main = signInWithoutPhone("student_zhang")
        val profile = openProfile(main)
        // Changing the password goes through an SMS to the account's phone, so it needs one first.
        profile.click(R.id.student_item_password)
        val noPhone = follow(profile)
        clickAlert("请先绑定手机号, 再通过短信验证修改密码")
        // The password screen closes itself after the alert.
        assertTrue(noPhone.isFinishing)

        profile.click(R.id.student_item_phone)
        val bind = follow(profile) as BindPhoneActivity
        // The bind screen states that no phone is bound.
        assertEquals("当前未绑定手机号", bind.text(R.id.bind_phone_current_textview))
        bind.type(R.id.bind_phone_phone_edittext, "13900000099")
        bind.click(R.id.bind_phone_sms_button)
        // The send button's text changing shows that the code was sent.
        waitFor("the SMS code sent") { bind.text(R.id.bind_phone_sms_button).startsWith("重新发送") }
        val code = server.state.lastSmsCode("13900000099")!!
        // Any code but the sent one, chosen as in the SMS tests: 111111 if 000000 was sent, else
        // 000000.
        bind.type(R.id.bind_phone_sms_edittext, if (code == "000000") "111111" else "000000")
        bind.click(R.id.bind_phone_submit_button)
        clickAlert("验证码不正确")
        // The wrong code is refused with an alert and binds nothing on the server.
        assertNull(server.state.user("student_zhang")!!.phone)

        bind.type(R.id.bind_phone_sms_edittext, code)
        bind.click(R.id.bind_phone_submit_button)
        clickAlert("手机号已绑定")
        assertTrue(bind.isFinishing)
        assertEquals("13900000099", server.state.user("student_zhang")!!.phone)
        // The profile, still open, shows the new phone right after binding.
        assertEquals("13900000099", profile.text(R.id.student_item_phone_tv))

        // The password screen now uses the bound phone.
        profile.click(R.id.student_item_password)
        val password = follow(profile) as UserPasswordActivity
        // The password screen now fills in the bound phone instead of refusing as it did before.
        assertEquals("13900000099", password.text(R.id.user_forget_password_phone))
    }

    @Test
    fun thePasswordChangesThroughAnSmsToTheAccountPhoneAndSignsOut() {
        val main = signIn("student_li", "study123")
        // The main screen attaches its account a second after it opens, long before a user gets to the password.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        val profile = openProfile(main)
        profile.click(R.id.student_item_password)
        val password = follow(profile) as UserPasswordActivity
        assertEquals("13900000011", password.text(R.id.user_forget_password_phone))
        // The phone field shows the account's phone and cannot be edited.
        assertFalse(password.findViewById<View>(R.id.user_forget_password_phone).isEnabled)
        password.click(R.id.user_forget_password_sms_button)
        waitFor("the SMS code sent") { password.text(R.id.user_forget_password_sms_button).startsWith("重新发送") }
        password.type(R.id.user_forget_password_sms_edittext, server.state.lastSmsCode("13900000011")!!)
        password.click(R.id.user_forget_password_submit_button)

        val reset = follow(password) as ResetPasswordActivity
        reset.type(R.id.reset_password_edittext, "newpass1")
        reset.type(R.id.reset_password_confirmation_edittext, "newpass1")
        reset.click(R.id.reset_password_submit_button)
        clickAlert("密码已重置, 请使用新密码登录")
        assertEquals("newpass1", server.state.user("student_li")!!.password)
        // Resetting also ends every session of the student on the server.
        assertEquals(0, server.state.activeSessionCount("student_li"))

        // The server ended the session, so the app drops the account and returns to sign-in.
        assertTrue(follow(reset) is SessionActivity)
        assertNull(app.accountManager.accountPref.get())
    }

    @Test
    fun theAvatarPickedInTheGalleryIsUploadedAndBecomesTheAccountAvatar() {
        // A 4 by 4 RGB PNG is made with the JVM's ImageIO, so the upload can be compared byte for
        // byte with the file picked.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).apply { mkdirs() }
        // The file is placed in the public Pictures directory before the picker opens.
        File(pictures, "me.png").writeBytes(png)
        // Granting camera and storage permissions up front keeps the flow from stopping at a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)

        val main = signIn("student_li", "study123")
        val tab = meTab(main)
        main.click(R.id.student_container_info_avatar)
        val picker = follow(main)
        // Robolectric does not pass a finished activity's result back by itself. The picker's
        // result code and intent are therefore delivered to the main screen for the intent that
        // started it.
        shadowOf(main).receiveResult(picker.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)

        waitFor("the avatar uploaded") { server.state.user("student_li")!!.avatarUrl != null }
        val avatarUrl = server.state.user("student_li")!!.avatarUrl!!
        // The server's stored upload, found by the path of the new avatar URL, must hold exactly
        // the PNG's bytes.
        assertArrayEquals(png, server.state.upload(URI(avatarUrl).path)!!.bytes)
        // The stored account must take the same URL the server saved.
        waitFor("the account's new avatar") { app.accountManager.accountPref.get()!!.avatarUrl == avatarUrl }
        // Glide cleared the placeholder when the load began; the picture fetched from the server's URL replaces it.
        waitFor("the avatar drawn") { tab.avatarImageView.drawable != null }
    }

    @Test
    fun aStudentWithoutAClassPicksCityAndGrade() {
        val zhang = server.state.user("student_zhang")!!
        // Removing the student's class memberships from the seed before signing in leaves the
        // account without a class, which brings back the location rows.
        server.state.seed.studentships.removeIf { it.studentId == zhang.id }
        val main = signInWithoutPhone("student_zhang")
        val profile = openProfile(main)
        assertEquals(View.VISIBLE, profile.findViewById<View>(R.id.location_layout).visibility)

        profile.click(R.id.student_item_city)
        val cities = follow(profile) as SelectProvinceActivity
        val list = cities.findViewById<RecyclerView>(R.id.select_province_recycler_view)
        // The province row leads to that province's cities in the same list, and picking the city
        // saves and closes the screen.
        list.row("浙江省").performClick()
        list.row("宁波市").performClick()
        waitFor("the city saved") { cities.isFinishing }
        // The server's record now holds the chosen city's id, and the profile shows province and
        // city together.
        assertEquals(102L, zhang.primaryCityId)
        assertEquals("浙江省 / 宁波市", profile.text(R.id.account_city_tv))

        profile.click(R.id.student_item_grade)
        val grades = follow(profile) as SelectGradeActivity
        grades.findViewById<RecyclerView>(R.id.select_grade_recycler_view).row("八年级").performClick()
        waitFor("the grade saved") { grades.isFinishing }
        // The grade pick is saved on the server as its code and shown on the profile by its name.
        assertEquals("grade08", zhang.primaryGradeCode)
        assertEquals("八年级", profile.text(R.id.account_grade_tv))
    }
}

/*
 * Unbinds a teacher's phone from settings with the SMS code the test server sent. It then checks
 * the server's record and the settings screen opened again.
 */
package com.ll100.leaf.ui.common.account

import android.view.View
import android.widget.TextView
import com.ll100.bang_english.R
import com.ll100.leaf.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PhoneTest : AppTest() {
    @Test
    fun aTeacherUnbindsThePhoneWithTheSmsCode() {
        val main = signIn("teacher_wang", "teach123")
        val settings = openSettings(main)
        settings.click(R.id.setting_unbind_phone)
        val unbind = follow(settings)
        // The unbind screen shows the bound number masked, with its middle digits hidden.
        assertEquals("138****0001 (已绑定)", unbind.view<TextView>(R.id.user_change_phone_current_textview).text.toString())
        unbind.click(R.id.user_change_phone_sms_button)
        waitFor("the SMS code") { server.state.lastSmsCode("13800000001") != null }
        unbind.type(R.id.user_change_phone_sms_edittext, server.state.lastSmsCode("13800000001")!!)
        unbind.click(R.id.user_change_phone_submit_button)
        waitFor("the unbind screen to close") { unbind.isFinishing }
        // Once the screen closes, the server holds no phone for the teacher.
        assertNull(server.state.user("teacher_wang")!!.phone)

        // Settings opened again from the "me" tab no longer offers unbinding.
        assertEquals(View.GONE, openSettings(main).view<View>(R.id.setting_unbind_phone).visibility)
    }
}

/*
 * Tests the privacy-consent dialog shown after sign-in when the server's privacy page has a newer
 * revision than the stored accepted one. The dialog is taken from all shown dialogs once its agree
 * button is enabled, which marks its page as loaded. The test follows the heading's link to
 * PageActivity, agrees and checks the stored revision. A relaunch then shows no dialog until the
 * seeded page's revision is raised to 4.
 */
package com.ll100.leaf.ui.others

import android.text.Spanned
import android.text.style.ClickableSpan
import android.webkit.WebView
import android.widget.TextView
import com.ll100.bang_english.R
import com.ll100.leaf.AppTest
import com.ll100.leaf.ui.common.StudentMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PrivacyTest : AppTest() {
    private fun shownPrivacyDialogs() = ShadowDialog.getShownDialogs().filterIsInstance<PrivacyDialog>().filter { it.isShowing }

    /** Waits for the privacy dialog with its page loaded (agree enabled). */
    private fun privacyDialog(): PrivacyDialog {
        waitFor("the privacy dialog") { shownPrivacyDialogs().any { it.agreeButton.isEnabled } }
        // single() fails if two consent dialogs are showing at once, so a duplicate prompt breaks
        // the test.
        return shownPrivacyDialogs().single()
    }

    @Test
    fun aNewerPrivacyRevisionAsksForConsentUntilAgreedAndItsLinkOpensThePage() {
        val main = signIn("student_li", "study123")
        assertTrue(main is StudentMainActivity)
        val dialog = privacyDialog()
        assertEquals("我们更新了隐私政策, 请阅读并同意后继续使用。", dialog.privacySummaryTextView.text.toString())

        // The page title in the text is a link to PageActivity, which shows the page the server serves.
        val text = dialog.contentHeadTextView.text as Spanned
        val link = text.getSpans(0, text.length, ClickableSpan::class.java).single()
        assertEquals("《隐私政策》", text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString())
        link.onClick(dialog.contentHeadTextView)
        val page = follow(main) as PageActivity
        val web = shadowOf(page.findViewById<WebView>(R.id.web_view))
        waitFor("the privacy page") { web.lastLoadDataWithBaseURL != null }
        assertTrue(web.lastLoadDataWithBaseURL.data.contains("第三版"))
        assertEquals("隐私政策", page.findViewById<TextView>(R.id.toolbar_title).text.toString())

        dialog.agreeButton.performClick()
        assertTrue(shownPrivacyDialogs().isEmpty())
        // The stored value is the revision the server served, 3 here; after the bump to 4 it
        // becomes 4.
        assertEquals(3, app.accountManager.acceptPrivacyRevisionPref.get())

        // A relaunch checks the server again and asks nothing for the accepted revision ...
        assertTrue(launch() is StudentMainActivity)
        // A fixed wait is used instead of a condition, because the check is for a dialog that must
        // not appear.
        settle()
        assertTrue(shownPrivacyDialogs().isEmpty())
        // ... but does once the server serves a newer one.
        server.state.seed.pages.single { it.slug == "privacy" }.revision = 4
        launch()
        privacyDialog().agreeButton.performClick()
        assertEquals(4, app.accountManager.acceptPrivacyRevisionPref.get())
    }

    /** Runs the main looper for [ms] while background requests finish. */
    private fun settle(ms: Long = 1500) {
        val end = System.currentTimeMillis() + ms
        // The condition becomes true only once the time has passed, so waitFor keeps running the
        // main looper for the whole span.
        waitFor("$ms ms") { System.currentTimeMillis() >= end }
    }
}

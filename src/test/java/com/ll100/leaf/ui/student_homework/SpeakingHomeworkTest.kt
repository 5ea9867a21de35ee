package com.ll100.leaf.ui.student_homework

import android.Manifest
import com.ll100.bang_english.R
import com.ll100.leaf.ui.common.widget.JsBridgeView
import leafwebview.ShadowScriptingWebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

/** B5: a speaking homework, opened from the student's homework list. */
@RunWith(RobolectricTestRunner::class)
class SpeakingHomeworkTest : StudentHomeworkTest() {
    @Test
    fun aRepeatTextShowsItsSentencesFromThePage() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)
        val main = signIn("student_li", "study123")
        val preview = tapHomework(main, "Unit 1 课文跟读") as SpeakablePreviewRepeatTextActivity
        val page = Shadow.extract<ShadowScriptingWebView>(preview.findViewById<JsBridgeView>(R.id.homework_repeat_text_webview).webView)
        waitFor("the sentences") { page.elementHtml("content")?.contains(">Nice to meet you!</span>") == true }
        preview.headerView.startButton.performClick()
        val repeat = follow(preview) as RepeatTextActivity
        val repeatPage = Shadow.extract<ShadowScriptingWebView>(repeat.findViewById<JsBridgeView>(R.id.homework_repeat_text_webview).webView)
        waitFor("the sentences to repeat") { repeatPage.elementHtml("content")?.contains(">My name's Gina.</span>") == true }
    }
}

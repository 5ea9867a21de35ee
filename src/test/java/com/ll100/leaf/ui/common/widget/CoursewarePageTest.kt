/*
 * Loads the bridge web view in a bare activity and calls the page script's repeat_text_page.init
 * with courseware 2's content_html. It checks both the JSON the script answers and the HTML it
 * renders into the content element. flatMap makes the call wait for loadWithTimeout to complete,
 * and the answer arrives asynchronously, so the test polls for it.
 */
package com.ll100.leaf.ui.common.widget

import android.app.Activity
import com.google.gson.reflect.TypeToken
import com.ll100.leaf.AppTest
import com.ll100.leaf.model.TimedContent
import com.ll100.leaf.utils.GsonUtils
import leafserver.coursewareJson
import leafserver.courseware
import leafwebview.ShadowScriptingWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class CoursewarePageTest : AppTest() {
    @Test
    fun repeatTextInitAnswersTheTimedSentencesOfItsHtml() {
        val repeatText = server.state.coursewareJson(server.state.courseware(2)!!, server.url)
        val bridge = JsBridgeView(Robolectric.buildActivity(Activity::class.java).setup().get())
        var answer: String? = null
        bridge.loadWithTimeout()
            .flatMap { bridge.callJs("repeat_text_page.init", mapOf("content_html" to repeatText["content_html"].asString, "finished" to false, "markable" to false)) }
            .subscribe { answer = it }
        waitFor("the page's answer") { answer != null }

        // The answer is a JSON list parsed into TimedContent. Each sentence carries a position,
        // its text, a time and a duration; the second, for example, has 2.7 and 2.0.
        val sentences: List<TimedContent> = GsonUtils.fromJson(answer!!, object : TypeToken<List<TimedContent>>() {}.type)
        assertEquals(listOf("1", "2", "3"), sentences.map { it.position })
        assertEquals(listOf("My name's Gina.", "Nice to meet you!", "What's his name? His name is Jack."), sentences.map { it.content })
        assertEquals(listOf(0.5 to 1.6, 2.7 to 2.0, 5.3 to 3.2), sentences.map { it.time to it.duration })
        val shown = Shadow.extract<ShadowScriptingWebView>(bridge.webView).elementHtml("content")!!
        assertTrue(shown, shown.contains("class=\"sentence\">Nice to meet you!</span>"))
    }
}

/*
 * Previews a suite's elements as formatted text only, with no question views, and adds a video
 * player after the text of video suites. onReady reads the extras and calls showEntries. onDestroy
 * releases every Jzvd player. The close button returns the preview result code.
 */
package com.ll100.leaf.ui.common.testable

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import app.annotation.VersionTag
import androidx.core.content.ContextCompat
import cn.jzvd.Jzvd
import com.ll100.bang_english.R
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.model.ElementType2
import com.ll100.leaf.model.FormattedPart
import com.ll100.leaf.model.MediaType2
import com.ll100.leaf.model.PaperElement
import com.ll100.leaf.model.Suite
import com.ll100.leaf.ui.common.widget.FloatingDraggableActionButton
import kotterknife.bindView
import org.jetbrains.anko.dip

@VersionTag(R.layout.dialog_preview_view)
class QuestionSuitePreviewDialog : BaseActivity() {

    val contentLayout: LinearLayout by bindView(R.id.content_layout)
    val closeButton: FloatingDraggableActionButton by bindView(R.id.close_button)

    private var currentSuiteId: Long? = null

    override fun onReady(savedInstanceState: Bundle?) {
        super.onReady(savedInstanceState)

        val bundle = intent.extras!!
        val suiteId = bundle.getLong("suiteId", 0)
        val entries = bundle.getSerializable("entries") as List<PaperElement>
        showEntries(suiteId, entries)
        closeButton.setOnClickListener {
            setResult(HomeworkAnswerActivity.previewResultCode)
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Jzvd.releaseAllVideos()
    }

    fun showEntries(suiteId: Long?, entries: List<PaperElement>) {
        // The same guard as the suite dialog: showing the suite already shown again is a no-op.
        if (currentSuiteId == suiteId) {
            return
        }
        currentSuiteId = suiteId

        contentLayout.removeAllViews()
        contentLayout.post {
            val tagSize = 17f
            val textColorRes = R.color.testable_text_color
            // The text width is the measured layout width less 20 dp, read after layout because it
            // is posted. For example, a 1080 px layout at density 3 gives 1080 − 60 = 1020 px.
            val style = TextStyle(tagSize, this.contentLayout.measuredWidth - this.dip(20), -1L, ContextCompat.getColor(this, textColorRes))
            entries.forEach { element ->
                if (element.type == ElementType2.suite) {
                    val suite = element.suite!!
                    addFormattedContent(suite.formattedContent, style)
                    // The video comes after the suite's text and is sized by the same maxWidth.
                    if (suite.mediaType == MediaType2.video) {
                        addSuiteVideo(suite, style.maxWidth)
                    }
                } else {
                    addFormattedContent(element.formattedContent, style)
                }
            }
        }

    }

    fun addFormattedContent(formattedContent: List<FormattedPart>, props: TextStyle) {
        val descriptionView = ExplanationView(this)
        descriptionView.bind(formattedContent, props)
        contentLayout.addView(descriptionView)
    }

    fun addSuiteVideo(suite: Suite, level: Int) {
        val videoView = SuiteVideoView(this)
        videoView.bindSuite(suite, level)
        val button = videoView.jzVideoPlayerStandard.fullscreenButton
        // The fullscreen button is hidden, so the video plays only inline in the dialog.
        button.visibility = View.INVISIBLE
        contentLayout.addView(videoView)
    }
}

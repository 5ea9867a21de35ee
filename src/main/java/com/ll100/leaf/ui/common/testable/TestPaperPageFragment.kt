/*
 * Fills one test paper page with its content. setupPage reads the page index from the fragment
 * arguments, fetches that page from the shared presenter, and adds one ExplanationView per entry,
 * plus a SuiteVideoView after any suite entry whose media is video. presenter must be set before
 * setupPage runs, and newInstance sets it. Views are built in a post callback so the layout is
 * already measured and its width can size the text.
 */
package com.ll100.leaf.ui.common.testable

import android.view.View
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import app.annotation.VersionTag
import com.ll100.bang_english.R
import com.ll100.leaf.model.ElementType2
import com.ll100.leaf.model.FormattedPart
import com.ll100.leaf.model.MediaType2
import com.ll100.leaf.model.Suite
import com.ll100.leaf.ui.common.BaseFragment
import kotterknife.bindView
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.dip

@VersionTag(R.layout.fragment_testpaper_page)
open class TestPaperPageFragment : BaseFragment(), Toggleable {
    lateinit var presenter: QuestionPresenter
    lateinit var page: SuitePage
    /**
     * The value is -1 until setupPage reads the real index.
     */
    open var position: Int = -1

    val contentLayout: LinearLayout by bindView(R.id.test_paper_page_content)
    val audioControlPanelView: AudioControlPanelView by bindView(R.id.homework_answer_audio)

    override fun setupPage() {
        audioControlPanelView.visibility = View.GONE
        val args = arguments
        // Falls back to page 0 if the key is missing, but arguments itself must not be null.
        position = args!!.getInt("position", 0)
        // This cast throws if the page at this index is not a SuitePage.
        page = presenter.pages[position] as SuitePage

        // Views from an earlier setup are cleared so that running setup again does not duplicate
        // content.
        contentLayout.removeAllViews()
        // post defers the work until after layout, when measuredWidth holds the real width rather
        // than 0.
        contentLayout.post {
            page.entries.forEach { entry ->
                val props =
                    TextStyle(
                        17.0F,
                        contentLayout.measuredWidth - requireContext().dip(20),
                        entry.id,
                        ContextCompat.getColor(requireContext(), R.color.testable_text_color)
                    )
                if (entry.type == ElementType2.suite) {
                    val suite = entry.suite!!
                    addContentView(suite.formattedContent, props)
                    if (suite.mediaType == MediaType2.video) {
                        addSuiteView(suite, props.maxWidth)
                    }
                }
                else {
                    addContentView(entry.formattedContent, props)
                }
            }
        }
    }

    /**
     * level receives the maximum text width computed in setupPage.
     */
    fun addSuiteView(suite: Suite, level: Int) {
        val view = SuiteVideoView(requireContext())
        view.bindSuite(suite, level)
        contentLayout.addView(view)
    }

    fun addContentView(formattedContent: List<FormattedPart>, props: TextStyle) {
        val view = ExplanationView(requireContext())
        view.bind(formattedContent, props)
        contentLayout.addView(view)
    }

    companion object Factory {
        fun newInstance(presenter: QuestionPresenter, position: Int): TestPaperPageFragment {
            val fragment = TestPaperPageFragment()
            fragment.presenter = presenter
            fragment.arguments = bundleOf("position" to position)
            return fragment
        }
    }
}

/*
 * Renders a suite's formatted content into a collapsible section that is toggled by tapping its
 * title. bindQuestionSuite walks each formatted part with an HtmlRenderer, which collects views.
 * It then adds those views to the content layout and wires the title tap to expand or collapse the
 * section and swap the arrow image.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.ll100.bang_english.R
import com.ll100.leaf.model.Suite
import kotterknife.bindView
import net.cachapa.expandablelayout.ExpandableLayout

class QuestionSuiteView(context: Context?, val props: QuestionProps) : LinearLayout(context) {

    init {
        LayoutInflater.from(context).inflate(R.layout.question_suite_view, this)
    }

    /**
     * Bound lazily, so this resolves only after the init block has inflated the layout.
     */
    val titleLayout: LinearLayout by bindView(R.id.question_suite_title_layout)

    val contentLayout: LinearLayout by bindView(R.id.question_suite_content_layout)

    val expandableLayout: ExpandableLayout by bindView(R.id.expandable_layout)

    val arrowImage: ImageView by bindView(R.id.question_suite_arrow_image)

    val dividerView: View by bindView(R.id.divider_view)

    /**
     * Calling this again appends the views a second time, because contentLayout is not cleared
     * first.
     */
    fun bindQuestionSuite(questionSuite: Suite) {
        val htmlRenderer = HtmlRenderer(props.clone(), this.context)

        // Each part visits the renderer, which builds its views in content order.
        questionSuite.formattedContent.forEach { formattedPart ->
            formattedPart.accept(htmlRenderer)
        }

        // The lambda parameter reuses the name htmlRenderer but holds one rendered view.
        htmlRenderer.views.forEach { htmlRenderer ->
            contentLayout.addView(htmlRenderer)
        }

        // Each tap flips the layout between expanded and collapsed, and the arrow is set to match:
        // down after collapse.
        titleLayout.setOnClickListener {
            if (expandableLayout.isExpanded) {
                expandableLayout.collapse()
                arrowImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.arrow_down))
            } else {
                expandableLayout.expand()
                arrowImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.arrow_up))
            }
        }
    }
}

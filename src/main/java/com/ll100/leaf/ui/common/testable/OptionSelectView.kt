/*
 * Inflates a layout holding a FlowLayout and fills it with one tappable label per option; tapping
 * a label reports that option's value through onSelect. Each label is a TestableTextView whose
 * text ContentSpanRenderer builds from the option's formattedContent, or from a StyledText holding
 * the plain value when that list is empty. setup removes earlier labels first, so calling it again
 * replaces the options instead of adding to them.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.ll100.bang_english.R
import com.ll100.leaf.model.RichContent
import com.ll100.leaf.model.StyledText
import com.ll100.leaf.utils.ScreenUtils
import com.nex3z.flowlayout.FlowLayout
import org.jetbrains.anko.dip
import kotterknife.bindView

class OptionSelectView(context: Context) : RelativeLayout(context) {
    /**
     * Looked up lazily, so it resolves only after init has inflated the layout that contains the
     * flow_layout id.
     */
    val flowLayout by bindView<FlowLayout>(R.id.flow_layout)
    var onSelect: ((String) -> Unit)? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.question_option_select_view, this)
    }

    fun setup(options: List<RichContent>) {
        flowLayout.removeAllViews()

        val screenWidth = ScreenUtils.getScreenWidth(context)
        val textColor = ContextCompat.getColor(context, R.color.white)
        // The same style goes to both the view and the renderer that builds its text.
        val style = TextStyle(17f, screenWidth, -1L, textColor)

        for (option in options) {
            val view = TestableTextView(context, style)
            val builder = ContentSpanRenderer(style, context, view)

            // Options without formatted content fall back to their plain value
            if (option.formattedContent.isEmpty()) {
                val text = StyledText()
                text.content = option.value
                text.accept(builder)
            } else {
                for (element in option.formattedContent) {
                    element.accept(builder)
                }
            }
            view.text = builder.output

            view.setBackgroundResource(R.drawable.label_bg)
            // These settings come after the text is assigned. setTextColor replaces the view's
            // default color, but colors carried by spans from the renderer still apply to their
            // characters.
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            // dip converts density-independent units to pixels; at density 2, 12 becomes 24 and 6
            // becomes 12.
            val horizontalPadding = context.dip(12f)
            val verticalPadding = context.dip(6f)
            view.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
            view.setTextColor(ContextCompat.getColor(context, R.color.testable_text_color))
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // onSelect is read at tap time, so it may be assigned after setup; while it is
                    // null, taps do nothing.
                    onSelect?.invoke(option.value)
                }
            })

            val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            // These margins are raw pixels and are not converted by density, unlike the padding
            // above.
            layoutParams.setMargins(10, 0, 10, 0)
            view.layoutParams = layoutParams

            flowLayout.addView(view)
        }
    }
}

/*
 * Dialog that shows formatted content in an ExplanationView sized to its container, with a cancel
 * button.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatDialog
import androidx.core.content.ContextCompat
import com.ll100.bang_english.R
import com.ll100.leaf.model.FormattedPart
import kotterknife.bindView

class SuiteDetailDialog(context: Context) : AppCompatDialog(context) {
    val contentLayout: LinearLayout by bindView(R.id.dialog_preview_view_content)

    val cancelButton: Button by bindView(R.id.dialog_preview_view_cancel)

    /**
     * Call only after onCreate, because contentLayout is bound from the layout set there.
     */
    fun showFormattedContent(formattedContent: List<FormattedPart>, id: Long) {
        contentLayout.removeAllViews()
        // The view is built in a post so that contentLayout has been measured and measuredWidth
        // gives a real text width.
        contentLayout.post {
            val view = ExplanationView(context)
            view.bind(formattedContent, TextStyle(17f, contentLayout.measuredWidth, id, ContextCompat.getColor(context, R.color.testable_text_color)))

            contentLayout.addView(view)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before cancelButton is read, since the bound views come from this layout.
        setContentView(R.layout.dialog_suite_detail)

        cancelButton.setOnClickListener {
            cancel()
        }
    }
}

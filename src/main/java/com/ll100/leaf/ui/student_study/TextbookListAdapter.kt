/*
 * Binds a courseware row in the textbook list with the same rules as the unit rows: the name, a
 * trial-only badge, and a done marker when answerSheetMapping has an attempt for the courseware
 * id. It differs only in its layout and view ids. It also reads the attempt once before touching
 * the views, and hides the divider on the row equal to the last element of data.
 */
package com.ll100.leaf.ui.student_study

import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_english.R
import com.ll100.leaf.account.Courseware
import com.ll100.leaf.model.PaperAttempt

class TextbookListAdapter(coursewares: List<Courseware>, private val answerSheetMapping: MutableMap<Long?, PaperAttempt>
) :
    BaseQuickAdapter<Courseware, BaseViewHolder>(R.layout.textbooks_list_view_item, coursewares) {

    override fun convert(holder: BaseViewHolder, courseware: Courseware) {
        // The lookup happens before apply so the visibility check below reuses this single map
        // read, and a null result hides the done marker.
        val answerSheet = answerSheetMapping[courseware.id]
        holder.itemView.apply {
            val titleTextView = findViewById<TextView>(R.id.study_textbooks_title_item_title)
            titleTextView.text = courseware.name
            val iconImageView = findViewById<TextView>(R.id.study_textbooks_vip)
            iconImageView.visibility = if (courseware.isTrial) View.VISIBLE else View.GONE
            val historyIcon = findViewById<RelativeLayout>(R.id.courseware_unit_text_item_have_done)
            historyIcon.visibility = if (answerSheet != null) View.VISIBLE else View.GONE
            val dividerView = findViewById<View>(R.id.divider_view)
            // The comparison is by equality with the last element of data, so the matching row
            // loses its separator.
            if (data.last() == courseware) {
                dividerView.visibility = View.GONE
            }
        }
    }
}

/*
 * Binds one courseware row inside a unit section: its name, a badge shown only for trial
 * coursewares, and a done marker shown only when answerSheetMapping holds an attempt keyed by the
 * courseware id. The divider is hidden on the item equal to the last entry of the adapter's data,
 * so a section's final row ends without a separator.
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

class CoursewareItemAdapter(dataList: List<Courseware>,
                            private val answerSheetMapping: MutableMap<Long?, PaperAttempt>
) :
    BaseQuickAdapter<Courseware, BaseViewHolder>(R.layout.study_courseware_item, dataList) {

    override fun convert(holder: BaseViewHolder, courseware: Courseware) {
        holder.itemView.apply {
            val titleTextView = findViewById<TextView>(R.id.courseware_unit_text_item_name)
            titleTextView.text = courseware.name
            val iconImageView = findViewById<TextView>(R.id.courseware_vip)
            iconImageView.visibility = if (courseware.isTrial) View.VISIBLE else View.GONE
            val historyImageView = findViewById<RelativeLayout>(R.id.courseware_unit_text_item_have_done)
            // Any PaperAttempt in the map is enough to show the marker, and its contents are not
            // read here.
            historyImageView.visibility =  if (answerSheetMapping[courseware.id] != null) View.VISIBLE else View.GONE
            val dividerView = findViewById<View>(R.id.divider_view)
            // convert is only called for items in data, so last() has an element to return.
            if (data.last() == courseware) {
                dividerView.visibility = View.GONE
            }
        }
    }
}

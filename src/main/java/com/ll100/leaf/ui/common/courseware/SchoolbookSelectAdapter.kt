/*
 * Binds one row per schoolbook from the given list, showing its full name. A check icon is set
 * visible only on the row whose id matches selectedSchoolbook. The divider is hidden on the row
 * holding the list's last item.
 */
package com.ll100.leaf.ui.common.courseware

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_english.R
import com.ll100.leaf.account.Schoolbook

class SchoolbookSelectAdapter(schoolbooks: List<Schoolbook>, selectedSchoolbook: Schoolbook?) : BaseQuickAdapter<Schoolbook, BaseViewHolder>(R.layout.item_schoolbook_recycle, schoolbooks) {
    val selectedSchoolbook = selectedSchoolbook
    override fun convert(holder: BaseViewHolder, schoolbook: Schoolbook) {
        val root = holder.itemView

        val textView = root.findViewById<TextView>(R.id.schoolbook_name_text)
        textView.text = schoolbook.fullname

        val selectIcon = root.findViewById<ImageView>(R.id.schoolbook_select_icon)
        // With a null selectedSchoolbook, every row takes the GONE branch, so no icon is shown.
        if (selectedSchoolbook != null && selectedSchoolbook.id == schoolbook.id) {
            selectIcon.visibility = View.VISIBLE
        } else {
            selectIcon.visibility = View.GONE

        }

        val dividerView = root.findViewById<View>(R.id.divider_view)
        // The check uses == against the adapter's current data, so any item equal to the last
        // element also loses its divider.
        if(schoolbook == data.last()) {
            dividerView.visibility = View.GONE
        }
    }
}

/*
 * Binds each textbook row to its volume name and shows the check icon only on the row whose id
 * matches the selected textbook.
 */
package com.ll100.leaf.ui.common.courseware

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_english.R
import com.ll100.leaf.model.Textbook

class SchoolbookEditionAdapter(
        dataList: List<Textbook>,
        private val selectedSchoolbook: Textbook
) : BaseQuickAdapter<Textbook, BaseViewHolder>(R.layout.item_schoolbook_edition, dataList) {
    override fun convert(holder: BaseViewHolder, schoolbook: Textbook) {
        holder.itemView.run {
            val name = findViewById<TextView>(R.id.courseware_unit_text_item_name)
            name.text = schoolbook.volumeName
            val checkIcon: ImageView = findViewById(R.id.courseware_unit_text_item_check_icon)

            // The check uses ids, so a different Textbook object for the same book is still
            // marked. Both branches set visibility because a recycled row keeps the state from its
            // last bind.
            if (selectedSchoolbook.id == schoolbook.id) {
                checkIcon.visibility = View.VISIBLE
            } else {
                checkIcon.visibility = View.GONE
            }
        }
    }

}

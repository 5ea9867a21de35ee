package com.ll100.leaf.ui.common.courseware

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import c.d.a.c.a.c_2
import c.d.a.c.a.e_2
import com.ll100.bang_english.R
import com.ll100.leaf.model.Textbook

/**
 * Lists the textbooks of one edition, marking the selected one with a check icon.
 */
class SchoolbookEditionAdapter(
        dataList: List<Textbook>,
        private val selectedSchoolbook: Textbook
) : c_2<Textbook, e_2>(R.layout.item_schoolbook_edition, dataList) {
    override fun a(holder: e_2, schoolbook: Textbook) {
        holder.itemView.run {
            val name = findViewById<TextView>(R.id.courseware_unit_text_item_name)
            name.text = schoolbook.volumeName
            val checkIcon: ImageView = findViewById(R.id.courseware_unit_text_item_check_icon)

            // Textbooks are matched by id, not identity, so copies of the selected book still show
            // as checked.
            if (selectedSchoolbook.id == schoolbook.id) {
                checkIcon.visibility = View.VISIBLE
            } else {
                checkIcon.visibility = View.GONE
            }
        }
    }

}

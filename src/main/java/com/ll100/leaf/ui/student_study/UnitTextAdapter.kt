/*
 * Binds one unit text row, showing its name and an icon that marks unit texts with repeat or
 * speech coursewares attached. The coursewares list covers the whole unit and may be null. It is
 * filtered per row by unitTextId. The row equal to the last element of data has its divider
 * hidden.
 */
package com.ll100.leaf.ui.student_study

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_english.R
import com.ll100.leaf.account.Courseware
import com.ll100.leaf.model.ListeningCourseware

class UnitTextAdapter(unitTexts:List<ListeningCourseware>, private val coursewares:ArrayList<Courseware>?) : BaseQuickAdapter<ListeningCourseware, BaseViewHolder>(R.layout.study_courseware_item, unitTexts) {
    override fun convert(holder: BaseViewHolder, unitText: ListeningCourseware) {
        holder.itemView.apply {
            val titleTextView = findViewById<TextView>(R.id.courseware_unit_text_item_name)
            titleTextView.text = unitText.name
            val iconView = findViewById<ImageView>(R.id.courseware_unit_text_item_icon)
            // The icon is made visible if any courseware matching this unit text is a repeat or
            // speech text; with a null list or no match, this code leaves the icon's visibility as
            // it was.
            coursewares?.filter { it.unitTextId == unitText.id}?.forEach {
                if(it.isRepeatText || it.isSpeechText){
                    iconView.visibility = View.VISIBLE
                }
            }
            val dividerView = findViewById<View>(R.id.divider_view)
            if (data.last() == unitText) {
                dividerView.visibility = View.GONE
            }
        }
    }
}

/*
 * Binds each teachership row of a class-switching list: it shows the class's full name, shows a
 * check mark only on the class whose id equals selectedClazzId, and hides the divider on the last
 * row.
 */
package com.ll100.leaf.ui.teacher_study

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_english.R
import com.ll100.leaf.account.Teachership

class SwitchClazzAdapter(data: List<Teachership>, private val selectedClazzId: Long) :
    BaseQuickAdapter<Teachership,
            BaseViewHolder
            >(R.layout.item_switch_clazz, data) {

    override fun convert(holder: BaseViewHolder, teachership: Teachership) {
        val itemView = holder.itemView

        val clazz = teachership.clazz
        val clazzName = itemView.findViewById<TextView>(R.id.clazz_name_text)
        clazzName.text = clazz.fullname

        val clazzCheck = itemView.findViewById<ImageView>(R.id.clazz_check_text)
        if (clazz.id == selectedClazzId) {
            clazzCheck.visibility = View.VISIBLE
        } else {
            clazzCheck.visibility = View.GONE
        }
        val divider = itemView.findViewById<View>(R.id.divider_view)
        // The row's item is compared by Teachership equality with the final element of the
        // adapter's data, so any row whose item equals that element hides its divider.
        if (data.last() == teachership){
            divider.visibility = View.GONE
        }
    }
}

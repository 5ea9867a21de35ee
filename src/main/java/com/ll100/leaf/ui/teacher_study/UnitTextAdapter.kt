/*
 * Binds one row per material in a unit's nested list. Each row shows the material's name, an icon
 * when any related courseware is a repeat or speech text, and a done badge computed from the
 * published homework map. The last row also has its divider hidden.
 */
package com.ll100.leaf.ui.teacher_study

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_english.R
import com.ll100.leaf.account.Courseware
import com.ll100.leaf.account.Courseware2
import com.ll100.leaf.account.Material

class UnitTextAdapter(
    unitTexts: List<Material>,
    private val publishedHomeworkMapping: HashMap<Long, Courseware2>,
    private val coursewares: ArrayList<Courseware>?
) : BaseQuickAdapter<
        Material,
        BaseViewHolder
        >(R.layout.courseware_unit_text_item, unitTexts) {

    override fun convert(holder: BaseViewHolder, unitText: Material) {
        val itemView = holder.itemView
        val unitTextName = itemView.findViewById<TextView>(R.id.courseware_unit_text_item_name)
        val unitTextIcon = itemView.findViewById<ImageView>(R.id.courseware_unit_text_item_icon)

        unitTextName.text = unitText.name

        val haveDone = itemView.findViewById<RelativeLayout>(R.id.courseware_unit_text_item_have_done)
        // 获取全部和某个 unitText 相关的 Courseware
        val unitTextCoursewares = coursewares?.filter { it -> it.unitTextId == unitText.id }

        // 如果这个 unitText 对应的 cw 中 有 repeatText 或者 speechText 则显示图标
        unitTextIcon.visibility = View.GONE
        unitTextCoursewares?.forEach { cw ->
            if (cw.isRepeatText || cw.isSpeechText) {
                // Hidden above for every row, so a recycled row does not keep the icon
                // from an earlier item.
                unitTextIcon.visibility = View.VISIBLE
            }
        }

        // The list is empty when coursewares is null or when no courseware points to this
        // material.
        val ids = unitTextCoursewares?.map { it.id } ?: ArrayList()
        // 获取某个 unitText 下的cw的id的集合 如果这个集合的元素在 publishedHomeworkMapping的key 里 则这个unitText已经做过
        if (publishedHomeworkMapping.keys.containsAll(ids)) {
            haveDone.visibility = View.VISIBLE
        } else {
            haveDone.visibility = View.GONE
        }
        val divider = itemView.findViewById<View>(R.id.divider_view)
        // The row's material is compared by equality with the final element of the adapter's data.
        if (unitText == data.last()) {
            divider.visibility = View.GONE
        }
    }
}

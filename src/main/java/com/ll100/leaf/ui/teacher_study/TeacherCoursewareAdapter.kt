/*
 * Binds each courseware row: its name, an icon chosen from its type flags, and a published marker
 * driven by the id set that was passed in.
 */
package com.ll100.leaf.ui.teacher_study

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_english.R
import com.ll100.leaf.account.Courseware

/**
 * Courseware rows with a type icon; coursewares whose id is in publishedIds are marked as already
 * assigned to the class.
 */
class TeacherCoursewareAdapter(coursewares: List<Courseware>, private val publishedIds: Set<Long>) :
        BaseQuickAdapter<Courseware, BaseViewHolder>(R.layout.teacher_courseware_item, coursewares) {

    override fun convert(holder: BaseViewHolder, courseware: Courseware) {
        val itemView = holder.itemView
        itemView.findViewById<TextView>(R.id.courseware_name).text = courseware.name

        // The first matching flag wins in this order, so a courseware flagged as both test paper
        // and reference shows the test paper icon.
        val icon = when {
            courseware.isTestPaper -> R.drawable.homework_item_icon_test_paper
            courseware.isReference -> R.drawable.homework_item_icon_reference
            courseware.isListenText -> R.drawable.homework_item_icon_listen_text
            courseware.isSpeechText -> R.drawable.homework_item_icon_speech_text
            courseware.isRepeatText -> R.drawable.homework_item_icon_repeat_text
            else -> null
        }
        val iconView = itemView.findViewById<ImageView>(R.id.courseware_icon)
        if (icon != null) {
            // Setting both the image and the visibility resets a recycled row that had hidden its
            // icon.
            iconView.setImageResource(icon)
            iconView.visibility = View.VISIBLE
        } else {
            // INVISIBLE keeps the icon's space, so names stay aligned when a type has no icon.
            iconView.visibility = View.INVISIBLE
        }

        // GONE removes the marker's space entirely for unpublished coursewares.
        itemView.findViewById<TextView>(R.id.courseware_published).visibility =
                if (publishedIds.contains(courseware.id)) View.VISIBLE else View.GONE
    }
}

/*
 * Renders each Courseware2 of a workathon as a row in the teacher homework list. For every row,
 * convert fills in the title, a type icon tinted with the theme's primary color, an optional
 * partition label and a count. The count is either the number of finished papers still awaiting
 * confirmation, or finished papers over total participants once none await. Counts come from
 * homeworkStatsMapping, keyed by courseware id, and the participant total comes from the
 * workathon.
 */
package com.ll100.leaf.ui.teacher_homework

import android.graphics.PorterDuff
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_english.R
import com.ll100.leaf.account.Courseware2
import com.ll100.leaf.account.HomeworkPaperCounts
import com.ll100.leaf.account.Workathon
import com.ll100.leaf.utils.ColorUtils

/**
 * homeworkStatsMapping is keyed by Courseware2.id; a courseware with no entry falls through to the
 * zero-count text at the end of convert.
 */
class HomeworkListAdapter(
        data: List<Courseware2>,
        private val workathon: Workathon, 
        private val homeworkStatsMapping: kotlin.collections.Map<Long, HomeworkPaperCounts>
) : BaseQuickAdapter<Courseware2, BaseViewHolder>(R.layout.homework_item, data) {

    override fun convert(holder: BaseViewHolder, homework: Courseware2) {
        val view = holder.itemView
        val context = view.context

        val coursewareTitleTextView: TextView = view.findViewById(R.id.homework_item_title)
        coursewareTitleTextView.text = homework.coursewareName

        val dividerView = view.findViewById<View>(R.id.divider_view)

        // Compared by equality with the last element, so only the final row hides its divider.
        if (homework == data.last()) {
            dividerView.visibility = View.GONE
        }

        // 习题类型与icon
        val iconImage = view.findViewById<ImageView>(R.id.homework_item_icon)
        // Checks run in order and the first match wins; a courseware matching none of them keeps
        // the icon already set on the view.
        when {
            homework.isSpeechText() -> iconImage.setImageResource(R.drawable.homework_item_icon_speech_text)
            homework.isRepeatText() -> iconImage.setImageResource(R.drawable.homework_item_icon_repeat_text)
            homework.isListenText() -> iconImage.setImageResource(R.drawable.homework_item_icon_listen_text)
            homework.isTestPaper() -> iconImage.setImageResource(R.drawable.homework_item_icon_test_paper)
            homework.isReference() -> iconImage.setImageResource(R.drawable.homework_item_icon_reference)
        }
        iconImage.setColorFilter(ColorUtils.themePrimaryColor(context), PorterDuff.Mode.SRC_IN)

        // 板块名
        val partitionNameTextView: TextView = view.findViewById(R.id.homework_item_partition)
        val partitionName = homework.partitionName
        // Null and whitespace-only names both hide the label, and GONE makes it take no space in
        // the row.
        if (partitionName == null || partitionName.isBlank()) {
            partitionNameTextView.visibility = View.GONE
        } else {
            partitionNameTextView.text = partitionName
            partitionNameTextView.visibility = View.VISIBLE
        }

        // 待批改数量，或已完成人数 / 总人数
        val homeworkStats = homeworkStatsMapping[homework.id]
        val countTextView = view.findViewById<TextView>(R.id.fragment_homework_item_count)
        countTextView.visibility = View.VISIBLE
        if (homeworkStats != null) {
            // Papers finished but not yet confirmed; for example, 12 finished and 9 confirmed
            // gives a badge reading 3 in white on the highlighted background.
            val count = homeworkStats.finishedHomeworkPapersCount - homeworkStats.confirmedHomeworkPapersCount
            if (count != 0) {
                countTextView.text = count.toString()
                countTextView.setTextColor(ContextCompat.getColor(context, R.color.white))
                countTextView.background = ContextCompat.getDrawable(context, R.drawable.bg_unchecked)
                countTextView.gravity = Gravity.CENTER
            } else {
                // With nothing left to confirm, this shows finished over participants, e.g. 12
                // finished of 30 gives "12 / 30" in secondary text color with no background.
                countTextView.text = homeworkStats.finishedHomeworkPapersCount.toString() + " / " + workathon.workathonersCount
                countTextView.setTextColor(ContextCompat.getColor(context, R.color.text_secondary_color))
                countTextView.background = null
            }
        } else {
            // Without stats for this id, the numerator is shown as 0 against the workathon's
            // participant count.
            countTextView.text = "0 / ${workathon.workathonersCount}"
        }
    }
}

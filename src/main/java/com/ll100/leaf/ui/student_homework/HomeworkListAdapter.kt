/*
 * Binds one courseware entry per row of the homework_item layout. It fills in the title, a
 * type-specific icon and an optional partition label, lets an optional caller callback adjust the
 * icon and title, and hides the divider under the last entry.
 */
package com.ll100.leaf.ui.student_homework

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_english.R
import com.ll100.leaf.account.Courseware2

/**
 * bindCallback may be null. When present it runs after the default binding, so anything it sets on
 * the icon or title overrides the defaults.
 */
class HomeworkListAdapter(data: List<Courseware2>, private val bindCallback: ((Courseware2, ImageView, TextView) -> Unit)?) :
    BaseQuickAdapter<Courseware2, BaseViewHolder>(R.layout.homework_item, data) {
    override fun convert(holder: BaseViewHolder, homework: Courseware2) {
        with(holder.itemView) {
            val coursewareTitleTextView = this.findViewById<TextView>(R.id.homework_item_title)
            coursewareTitleTextView.text = homework.coursewareName
            val coursewareIconImageView = this.findViewById<ImageView>(R.id.homework_item_icon)
            // The checks run in this order and the first true one picks the icon; if none match,
            // no image is set here.
            if (homework.isSpeechText()) {
                coursewareIconImageView.setImageResource(R.drawable.homework_item_icon_speech_text)
            } else if (homework.isRepeatText()) {
                coursewareIconImageView.setImageResource(R.drawable.homework_item_icon_repeat_text)
            } else if (homework.isListenText()) {
                coursewareIconImageView.setImageResource(R.drawable.homework_item_icon_listen_text)
            } else if (homework.isTestPaper()) {
                coursewareIconImageView.setImageResource(R.drawable.homework_item_icon_test_paper)
            } else if (homework.isReference()) {
                coursewareIconImageView.setImageResource(R.drawable.homework_item_icon_reference)
            }

            val partitionNameTextView = this.findViewById<TextView>(R.id.homework_item_partition)
            // A null, empty or whitespace-only partitionName hides the label; otherwise the label
            // is shown, which also makes it visible again on a recycled row.
            if (homework.partitionName.isNullOrBlank()) {
                partitionNameTextView.visibility = View.GONE
            } else {
                partitionNameTextView.text = homework.partitionName
                partitionNameTextView.visibility = View.VISIBLE
            }

            bindCallback?.invoke(homework, coursewareIconImageView, coursewareTitleTextView)

            val dividerView = holder.itemView.findViewById<View>(R.id.divider_view)
            // data is the adapter's current list, and the comparison uses equals, so an item equal
            // to the last element also has its divider hidden.
            if (data.last() == homework) {
                dividerView.visibility = View.GONE
            }
        }
    }
}

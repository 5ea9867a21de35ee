/*
 * Binds one card for each SubjectProgress. The card shows the schoolbook cover loaded through
 * Glide with the activity as context, the series and volume name, the date of the latest
 * collection with that day's new question count, and the total question count. Tapping a card
 * opens StudentErrorbagActivity with the subject and the whole progress entry.
 */
package com.ll100.leaf.ui.student_errorbag

import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_english.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model.Subject
import com.ll100.leaf.model.SubjectProgress
import com.ll100.leaf.utils.DateFormatter
import org.jetbrains.anko.intentFor

class SchoolbookAdapter(statistics: List<SubjectProgress>, val activity: AccountActivity, val subject: Subject) : BaseQuickAdapter<SubjectProgress, BaseViewHolder>(R.layout.item_errorbag_schoolbook, statistics){
    override fun convert(holder: BaseViewHolder, statistic: SubjectProgress) {
        val view = holder.itemView
        val textbook = statistic.schoolbook
        val recommend_textbook_image = view.findViewById<ImageView>(R.id.recommend_textbook_image)
        Glide.with(activity)
                .load(textbook.coverUrl)
                .into(recommend_textbook_image)

        val seriesTextView = view.findViewById<TextView>(R.id.schoolbook_name_text)
        seriesTextView.text = textbook.series

        val lastCountTextView = view.findViewById<TextView>(R.id.last_count_text)
        // Concatenates the date, formatted with DateFormatter's pattern, two spaces and the
        // latest-day count, so a count of 5 appears after the date as "新增 5 题".
        lastCountTextView.text = DateFormatter.formatDate(statistic.latestCollectedOn, DateFormatter.getDatePattern()) + "  新增 ${statistic.latestDayQuestionsCount} 题"

        val totalCountTextView = view.findViewById<TextView>(R.id.total_count_text)
        totalCountTextView.text = "共计 ${statistic.totalQuestionsCount} 题"

        val volumeTextView = view.findViewById<TextView>(R.id.schoolbook_grade_text)
        volumeTextView.text = textbook.volumeName

        // Reassigned on every bind, so a recycled holder always opens the statistic it currently
        // shows.
        view.setOnClickListener {
            activity.startActivity(activity.intentFor<StudentErrorbagActivity>(
                    "subject" to subject, "errorbagStatistic" to statistic))
        }
    }
}

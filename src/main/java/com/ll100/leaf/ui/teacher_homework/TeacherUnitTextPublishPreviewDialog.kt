/*
 * A BaseFragment that fills five text views from one Serializable courseware argument when its
 * views are set up.
 */
package com.ll100.leaf.ui.teacher_homework

import android.widget.TextView
import app.annotation.VersionTag
import com.ll100.bang_english.R
import com.ll100.leaf.account.Courseware
import com.ll100.leaf.ui.common.BaseFragment
import kotterknife.bindView

/**
 * Full-screen preview of a courseware before it is picked (argument "courseware"): its name,
 * textbook, part, author and estimated time.
 */
@VersionTag(R.layout.fragment_teacher_unit_text_publish_preview)
class TeacherUnitTextPublishPreviewDialog : BaseFragment() {
    val nameTextView: TextView by bindView(R.id.publish_preview_name)
    val textbookTextView: TextView by bindView(R.id.publish_preview_textbook)
    val partitionTextView: TextView by bindView(R.id.publish_preview_partition)
    val creatorTextView: TextView by bindView(R.id.publish_preview_creator)
    val estimateTimeTextView: TextView by bindView(R.id.publish_preview_estimate_time)

    override fun setupViews() {
        // requireArguments throws when the fragment has no arguments, and the cast fails if
        // "courseware" is missing.
        val courseware = requireArguments().getSerializable("courseware") as Courseware
        nameTextView.text = courseware.name
        textbookTextView.text = courseware.textbookName
        // A missing part shows "无", and so does a missing creator below.
        partitionTextView.text = courseware.partitionName ?: "无"
        creatorTextView.text = courseware.creatorName ?: "无"
        // estimateTime is split into whole minutes and leftover seconds, e.g. 125 gives "2 分 5 秒".
        estimateTimeTextView.text = "${courseware.estimateTime / 60} 分 ${courseware.estimateTime % 60} 秒"
    }
}

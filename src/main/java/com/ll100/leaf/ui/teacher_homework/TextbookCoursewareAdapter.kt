/*
 * Renders each group of coursewares as a single row and nests a second list inside it. Each entry
 * pairs an optional key with its coursewares. The row title comes from the first courseware in the
 * entry. A preview button opens a full-screen dialog for that courseware, and the nested
 * RecyclerView gets a CoursewarePartitionAdapter. That nested adapter receives the shared
 * schoolbook, textbook, homeworks, the parent activity's choseCoursewares and the click callback.
 */
package com.ll100.leaf.ui.teacher_homework

import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_english.R
import com.ll100.leaf.account.Courseware
import com.ll100.leaf.account.CoursewareKey
import com.ll100.leaf.account.Courseware2 as Homework
import com.ll100.leaf.account.Schoolbook
import com.ll100.leaf.account.Textbook

class TextbookCoursewareAdapter(
    private val schoolbook: Schoolbook,
    private val textbook: Textbook,
    coursewares: List<Pair<Long?, List<Courseware>>>,
    private val homeworks: List<Homework>,
    val parentActivity: PublishTextbookContainerActivity,
    private val onClickChildItem: (ArrayList<CoursewareKey>) -> Unit
) :
    com.chad.library.adapter.base.BaseQuickAdapter<Pair<Long?, List<Courseware>>, com.chad.library.adapter.base.BaseViewHolder>(R.layout.item_publish_unit_text, coursewares) {

    override fun convert(holder: com.chad.library.adapter.base.BaseViewHolder, entry: Pair<Long?, List<Courseware>>) {
        val pair: Pair<Long?, List<Courseware>> = entry
        // Each entry's list must be non-empty; first() throws NoSuchElementException otherwise.
        val courseware = pair.second.first()
        val itemTitle = holder.itemView.findViewById<TextView>(R.id.teacher_publish_select_textbook_courseware_item_title)
        // A null or blank creator shows the name alone; otherwise the name and creator are joined,
        // for example "Unit 1" and "X" give "Unit 1 - X".
        if(courseware.creatorName.isNullOrBlank()) {
            itemTitle.text = courseware.name
        } else {
            itemTitle.text = "${courseware.name} - ${courseware.creatorName}"
        }
        // The listener is reset on every bind, so a recycled row previews its current courseware.
        holder.itemView.findViewById<TextView>(R.id.teacher_preview_text).setOnClickListener {
            val builder = com.franmontiel.fullscreendialog.FullScreenDialogFragment.Builder(holder.itemView.context)
            builder.setTitle(courseware.name)
            // The dialog content receives the courseware in its arguments under the key
            // "courseware".
            builder.setContent(TeacherUnitTextPublishPreviewDialog::class.java, bundleOf("courseware" to courseware))
            builder.build().show(parentActivity.supportFragmentManager, "TeacherUnitTextPublishPreviewDialog")
        }
        // Each bind creates a new layout manager and nested adapter rather than reusing the old
        // ones.
        val rv: RecyclerView = holder.itemView.findViewById(R.id.teacher_publish_select_textbook_courseware_item_recycler)
        val layout = LinearLayoutManager(holder.itemView.context)
        rv.layoutManager = layout
        // The nested adapter gets this outer adapter and the activity's choseCoursewares, so
        // selection state is shared across all rows.
        val adapter = CoursewarePartitionAdapter(
            this,
            schoolbook,
            textbook,
            homeworks,
            pair.second,
            parentActivity.choseCoursewares,
            onClickChildItem
        )
        rv.adapter = adapter
    }
}

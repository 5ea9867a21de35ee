/*
 * Renders one card per WorkathonPapersRow: convert pulls out the row's workathon and fills the
 * header text, an optional remark, a date column and a nested list of its homeworks. The date
 * column shows the day number plus a weekday, a month name or a year, depending on how close the
 * publish date is to now. It is hidden when the card above was published on the same day, so cards
 * from one day read as a group. Each homework row is tinted by whether the row has a finished
 * paper for it. Taps on a homework go back to the caller through onClickChildItem together with
 * the parent row.
 */
package com.ll100.leaf.ui.student_homework

import android.content.Context
import android.graphics.PorterDuff
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_english.R
import com.ll100.leaf.account.Courseware2
import com.ll100.leaf.account.Workathon
import com.ll100.leaf.account.WorkathonPapersRow
import com.ll100.leaf.utils.ColorUtils
import com.ll100.leaf.utils.DateFormatter
import org.jetbrains.anko.dip
import org.joda.time.DateTime
import java.util.Locale

/**
 * onClickChildItem receives the parent row and the tapped Courseware2. context supplies colors,
 * the theme color and the dp-to-pixel conversion for every card.
 */
class WorkathonCardAdapter(data: MutableList<WorkathonPapersRow>, private val onClickChildItem: (WorkathonPapersRow, Courseware2) -> Unit, private val context: Context) :
        BaseQuickAdapter<WorkathonPapersRow, BaseViewHolder>(R.layout.workathon_card, data) {

    /**
     * Card views are recycled, so each bind helper sets visibility in both branches instead of
     * relying on the layout's defaults.
     */
    override fun convert(holder: BaseViewHolder, workathonerInfo: WorkathonPapersRow) {

        val workathon = workathonerInfo.workathon
        bindTitle(holder, workathon)
        bindRemark(holder, workathon)
        bindDate(holder, workathon)
        bindHomeworks(holder, workathon, workathonerInfo)
    }

    private fun bindTitle(helper: BaseViewHolder, workathon: Workathon) {
        helper
                .setText(R.id.workathon_card_subject, workathon.subjectName)
                .setText(R.id.workathon_card_title, workathon.clazz.fullname)
                .setText(R.id.workathon_card_assigner_name, workathon.assignerName)
    }

    private fun bindRemark(helper: BaseViewHolder, workathon: Workathon) {

        val remark = workathon.remark
        val remarkTextView = helper.itemView.findViewById<TextView>(R.id.workathon_card_remark)
        val remarkLayout = helper.itemView.findViewById<LinearLayout>(R.id.workathon_card_remark_linear)


        // isNullOrEmpty treats both null and "" as no remark. The GONE branch hides a remark left
        // behind by the card this view showed before.
        if (!remark.isNullOrEmpty()) {
            remarkTextView.text = "备注: $remark"
            remarkLayout.visibility = View.VISIBLE
        } else {
            remarkLayout.visibility = View.GONE
        }
    }

    private fun bindDate(helper: BaseViewHolder, workathon: Workathon) {

        val view = helper.itemView

        //日期时间
        val dateTime = DateTime(workathon.publishedAt)
        val dateLayout = view.findViewById(R.id.date_layout) as LinearLayout //每一部分布局
        val dividerView = view.findViewById(R.id.divider_view) as View //虚线
        val paddingView = view.findViewById(R.id.padding_view) as View //上边空白高度
        val dateYearTextView = view.findViewById(R.id.date_year_text_view) as TextView
        val dateMouthTextView  = view.findViewById(R.id.date_mouth_text_view) as TextView
        val dateTextView = view.findViewById(R.id.date_text_view) as TextView

        // The day number is always shown. Only the label above it and the year change.
        dateTextView.text = dateTime.getDayOfMonth().toString()

        //判断是否是今年
        if (dateTime.getYear() == DateTime.now().getYear()) {
            //判断是否是本周
            dateYearTextView.visibility = View.GONE
            // Reached only when the item is from the current year. An item published this week
            // gets a short weekday name. An older item from this year gets the full month name.
            if (dateTime.weekOfWeekyear() == DateTime.now().weekOfWeekyear()) {
                dateMouthTextView.text = dateTime.dayOfWeek().getAsShortText(Locale.CHINESE)
            } else {
                dateMouthTextView.text = dateTime.monthOfYear().getAsText(Locale.CHINESE)
            }
        } else {
            // An item from an earlier year shows its year number as well as the month name.
            dateYearTextView.visibility = View.VISIBLE
            dateYearTextView.text = dateTime.getYear().toString()
            dateMouthTextView.text = dateTime.monthOfYear().getAsText(Locale.CHINESE)
        }
        // The first item has no predecessor, so it takes the else branch: date shown, no divider
        // and the top padding visible.
        val position = helper.layoutPosition
        if (position != 0) {
            //如果和上个item同一天就隐藏布局
            val beforeWorkathonInfo = getItem(position - 1)
            val beforeWorkathon = beforeWorkathonInfo!!.workathon
            // Both dates are formatted with the same DateFormatter pattern, so equal strings mean
            // the same day under that pattern. For example, two workathons published on the same
            // day give equal strings, and the second card's date column is blanked.
            val lastTime = DateFormatter.formatDate(beforeWorkathon.publishedAt, DateFormatter.getDatePattern())
            val thisTime = DateFormatter.formatDate(workathon.publishedAt, DateFormatter.getDatePattern())
            if (lastTime == thisTime) {
                // INVISIBLE rather than GONE keeps the date column's space, so this card still
                // lines up with the one above.
                dateLayout.visibility = View.INVISIBLE
                dividerView.visibility = View.GONE
            } else {
                dateLayout.visibility = View.VISIBLE
                dividerView.visibility = View.VISIBLE
            }
            // Only the first card keeps the top padding view.
            paddingView.visibility = View.GONE
        } else {
            dateLayout.visibility = View.VISIBLE
            dividerView.visibility = View.GONE
            paddingView.visibility = View.VISIBLE
        }
    }

    private fun bindHomeworks(helper: BaseViewHolder, workathon: Workathon, workathonerInfo: WorkathonPapersRow) {

        val view = helper.itemView
        val listView = view.findViewById<RecyclerView>(R.id.workathon_card_list_view)
        val cardView = view.findViewById<CardView>(R.id.card_view)

        val homeworks = workathon.homeworks
        // A new HomeworkListAdapter is built on every bind. Its callback passes back each
        // homework's text and image views so they can be styled against this card's row.
        val adapter = HomeworkListAdapter(homeworks) { homework, imageView, textView ->
            setHomeworkStyle(homework, context, textView, imageView, workathonerInfo)
        }

        listView.adapter = adapter

        listView.layoutManager = LinearLayoutManager(context)
        //recyclerView设置监听事件
        adapter.setOnItemClickListener { _, _, position ->
            val homeworkInfo1 = adapter.getItem(position!!)
            val homeworkInfo = homeworkInfo1!!
            onClickChildItem(workathonerInfo, homeworkInfo)
        }
        if (Build.VERSION.SDK_INT >= 21) {
            // The elevation is set only on API 21 and above. dip turns 6 dp into pixels for the
            // current screen density.
            cardView.cardElevation = context.dip(6).toFloat()
        }
    }

    private fun setHomeworkStyle(item: Courseware2,
                                 context: Context,
                                 textView: TextView,
                                 imageView: ImageView,
                                 workathonerInfo: WorkathonPapersRow) {
        // A homework with no matching paper counts as unfinished. It gets black text and an icon
        // tinted with the theme's primary color.
        if (isHomeworkFinished(item, workathonerInfo)) {
            textView.setTextColor(ContextCompat.getColor(context, R.color.student_tab_gray))
            imageView.setColorFilter(ContextCompat.getColor(context, R.color.text_color_hint), PorterDuff.Mode.SRC_IN)
        } else {
            textView.setTextColor(ContextCompat.getColor(context, R.color.black))
            imageView.setColorFilter(ColorUtils.themePrimaryColor(context), PorterDuff.Mode.SRC_IN)
        }
    }

    /**
     * The paper is looked up by the courseware id. The homework counts as finished only when a
     * paper exists and its isFinished flag is true.
     */
    private fun isHomeworkFinished(item: Courseware2, workathonerInfo: WorkathonPapersRow): Boolean {
        val paper = workathonerInfo.findHomeworkPaper(item.id)
        return paper != null && paper.isFinished
    }

}

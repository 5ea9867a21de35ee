/*
 * Lists a teacher's workathons as cards, one per WorkathonStatsRow. convert fills in the header, a
 * nested list of homeworks, an optional remark and a date column that is shown only where the
 * publishing day changes. The header's menu button opens a popup. Its remove item goes through
 * nested classes in order: RemoveMenuListener asks for confirmation, ConfirmDeleteConsumer sends
 * an archive request, and DeleteSuccessConsumer drops the row from the adapter data. Each nested
 * class keeps a reference back to the one that created it, so it can reach the adapter, its
 * activity and the selected workathon.
 */
package com.ll100.leaf.ui.teacher_homework

import android.os.Build
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_english.R
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.client.WorkathonArchiveRequest
import com.ll100.leaf.account.Courseware2
import com.ll100.leaf.account.Workathon
import com.ll100.leaf.account.WorkathonStatsRow
import com.ll100.leaf.utils.CountdownTimer
import com.ll100.leaf.utils.DateFormatter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import org.jetbrains.anko.dip
import org.joda.time.DateTime
import java.util.Locale

/**
 * onClickChildItem receives the card's workathon and the homework tapped in its nested list.
 * activity supplies the context, dialogs, requests and tracking.
 */
class WorkathonCardAdapter(
    workathonInfos: ArrayList<WorkathonStatsRow>,
    val onClickChildItem: (Workathon, Courseware2) -> Unit,
    val activity: BaseActivity
) :
    BaseQuickAdapter<WorkathonStatsRow, BaseViewHolder>(R.layout.teacher_workathon_card, workathonInfos) {

    /**
     * The date column compares this card with the item before it in the adapter, so it depends on
     * the list's order.
     */
    override fun convert(holder: BaseViewHolder, workathonInfo: WorkathonStatsRow) {
        val workathon = workathonInfo.workathon

        bindHeader(holder, workathonInfo)

        bindHomeworkList(holder, workathon, workathonInfo)

        bindRemark(holder, workathon)
        bindDate(holder, workathon)
    }

    private fun bindRemark(holder: BaseViewHolder, workathon: Workathon) {

        val remark = workathon.remark
        val remarkView: TextView = holder.itemView.findViewById(R.id.workathon_card_remark)
        val remarkLinear: LinearLayout = holder.itemView.findViewById(R.id.workathon_card_remark_linear)
        // A null or empty remark hides the whole remark row. Otherwise the row is shown again,
        // which matters on recycled views.
        if (remark == null || remark.isEmpty()) {
            remarkLinear.visibility = View.GONE
        } else {
            remarkView.text = "(备注)  " + remark
            remarkLinear.visibility = View.VISIBLE
        }
    }

    private fun bindDate(holder: BaseViewHolder, workathon: Workathon) {
        val itemView = holder.itemView
        val dateTime = DateTime(workathon.publishedAt)

        val dateView: LinearLayout = itemView.findViewById(R.id.date_layout)
        val dividerView: View = itemView.findViewById(R.id.divider_view)
        val paddingView: View = itemView.findViewById(R.id.padding_view)
        val yearTextView: TextView = itemView.findViewById(R.id.date_year_text_view)
        val monthTextView: TextView = itemView.findViewById(R.id.date_mouth_text_view)
        val dayTextView: TextView = itemView.findViewById(R.id.date_text_view)
        dayTextView.text = dateTime.dayOfMonth.toString()
        // Within the current year the year label is hidden. For example, a card from the same week
        // number as today shows a short weekday name and any other week shows the month name. A
        // card from another year shows the year and the month.
        if (dateTime.year == DateTime.now().year) {
            yearTextView.visibility = View.GONE
            if (dateTime.weekOfWeekyear() == DateTime.now().weekOfWeekyear()) {
                monthTextView.text = dateTime.dayOfWeek().getAsShortText(Locale.CHINESE)
            } else {
                monthTextView.text = dateTime.monthOfYear().getAsText(Locale.CHINESE)
            }
        } else {
            yearTextView.visibility = View.VISIBLE
            yearTextView.text = dateTime.year.toString()
            monthTextView.text = dateTime.monthOfYear().getAsText(Locale.CHINESE)
        }
        // Position 0 always shows the date column with top padding and no divider.
        val previousPosition = holder.layoutPosition
        if (previousPosition == 0) {
            dateView.visibility = View.VISIBLE
            dividerView.visibility = View.GONE
            paddingView.visibility = View.VISIBLE
        } else {
            // The date column is only shown on the first card of each publishing day
            val previousWorkathon = getItem(previousPosition - 1)!!.workathon
            val previousDate = DateFormatter.formatDate(previousWorkathon.publishedAt, DateFormatter.getDatePattern())
            val currentDate = DateFormatter.formatDate(workathon.publishedAt, DateFormatter.getDatePattern())
            // A card from the same day as the one before it makes the date column INVISIBLE rather
            // than GONE, so it still takes up its space. A new day shows the column and the
            // divider.
            if (previousDate == currentDate) {
                dateView.visibility = View.INVISIBLE
                dividerView.visibility = View.GONE
            } else {
                dateView.visibility = View.VISIBLE
                dividerView.visibility = View.VISIBLE
            }
            paddingView.visibility = View.GONE
        }

    }

    private fun bindHeader(holder: BaseViewHolder, workathonInfo: WorkathonStatsRow) {
        val workathon = workathonInfo.workathon

        holder.setText(R.id.workathon_card_title, workathon.clazz.fullname)
        holder.setText(R.id.workathon_card_assigner_name, workathon.assignerName)
        holder.setText(R.id.workathon_card_subject, workathon.subjectName)

        val moreEvent: ImageView = holder.itemView.findViewById(R.id.more_event)
        moreEvent.visibility = View.VISIBLE
        moreEvent.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                showPopupMenu(v, workathonInfo)
            }
        })
    }

    /**
     * A new HomeworkListAdapter is built on every bind, so the nested list always reflects the
     * current row's homeworks and stats mapping.
     */
    private fun bindHomeworkList(holder: BaseViewHolder, workathon: Workathon, workathonInfo: WorkathonStatsRow) {
        val itemView = holder.itemView

        val cardView: CardView = itemView.findViewById(R.id.card_view)


        val workathonCardGridView: RecyclerView = itemView.findViewById(R.id.workathon_card_list_view)
        val homeworkListAdapter = HomeworkListAdapter(workathon.homeworks, workathon, workathonInfo.homeworkStatsMapping)
        workathonCardGridView.adapter = homeworkListAdapter
        workathonCardGridView.layoutManager = LinearLayoutManager(activity)

        homeworkListAdapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, i: Int) {
                // The tapped item is cast to Courseware2 and forced non-null before it is handed
                // to onClickChildItem.
                val typedWorkathon = homeworkListAdapter.getItem(i) as Courseware2?
                onClickChildItem(workathon, typedWorkathon!!)
            }
        })

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Elevation is set only on API 21 and above. dip(6) turns 6 dp into pixels for the
            // current screen density.
            cardView.cardElevation = itemView.context.dip(6).toFloat()
        }

    }

    fun showPopupMenu(anchor: View, workathonInfo: WorkathonStatsRow) {
        val popup = PopupMenu(activity, anchor)
        popup.menuInflater.inflate(R.menu.remove_menu, popup.menu)
        popup.show()
        val workathon = workathonInfo.workathon
        // The listener captures the row, so the remove action acts on the card whose button was
        // tapped.
        popup.setOnMenuItemClickListener(RemoveMenuListener(this, workathon, workathonInfo))
    }

    /**
     * Sends one tracking event per homework in the workathon, each with the workathon, class and
     * schoolbook. It changes no data.
     */
    fun deleteHomeworks(workathon: Workathon) {
        for (homework in workathon.homeworks) {
            activity.mixpanelTracker.track("老师删除作业项", workathon, homework, workathon.clazz, homework.schoolbook)
        }
    }

    class RemoveMenuListener(var adapter: WorkathonCardAdapter, var workathon: Workathon, var workathonInfo: WorkathonStatsRow) : PopupMenu.OnMenuItemClickListener {
        override fun onMenuItemClick(item: MenuItem): Boolean {
            when (item.itemId) {
                // The delete flow starts only when the confirmation emits. Errors from the dialog
                // go to DeleteErrorConsumer. Any menu item returns true, which marks the click as
                // handled.
                R.id.remove -> adapter.activity.confirm("提示", "请确认是否要将作业删除", "确认", "取消").subscribe(ConfirmDeleteConsumer(this), DeleteErrorConsumer(this))
            }
            return true
        }

        class ConfirmDeleteConsumer(var listener: RemoveMenuListener) : Consumer<Int> {
            override fun accept(integer: Int) {
                // Exam workathons are refused with a message before any request is made.
                if (listener.workathon.isExam) {
                    listener.adapter.activity.showMessage("无法删除带考试编号的作业")
                    return
                }

                val req = WorkathonArchiveRequest()
                req.setEndpoint()
                req.setClazzAndWorkathon(listener.workathon.id, listener.workathon.clazz.id)
                // The response is observed on the main thread, because the success path changes
                // adapter data and notifies views. Request failures are passed straight to
                // showError.
                listener.adapter.activity.request(req)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(DeleteSuccessConsumer(this), Consumer<Throwable>(listener.adapter.activity::showError))
            }


            class DeleteSuccessConsumer(var confirm: ConfirmDeleteConsumer) : Consumer<String?> {
                override fun accept(s: String?) {
                    confirm.listener.adapter.deleteHomeworks(confirm.listener.workathon)
                    confirm.listener.adapter.data.remove(confirm.listener.workathonInfo)
                    confirm.listener.adapter.notifyItemRemoved(confirm.listener.adapter.data.indexOf(confirm.listener.workathonInfo))
                    // A full rebind follows the removal so the remaining cards work out their date
                    // columns again against their new neighbours.
                    confirm.listener.adapter.notifyDataSetChanged()
                }
            }
        }

        class DeleteErrorConsumer(var listener: RemoveMenuListener) : Consumer<Throwable> {
            override fun accept(e: Throwable) {
                // Errors recognised by CountdownTimer.isCancellation are dropped silently. All
                // other errors are shown to the user.
                if (!CountdownTimer.isCancellation(e)) {
                    listener.adapter.activity.showError(e)
                }
            }
        }
    }

}

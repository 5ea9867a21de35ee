/*
 * Fills a grid with one cell per student: the name, a result from that student's homework record,
 * the time spent, a rank and status badges. getView finds the record by matching workathonerId to
 * the student id. It then formats the result from displayMode, the courseware standard and the
 * total score. The setters only store values, so cells reflect them when the grid next redraws.
 * Tapping a cell passes its record to clickItemAction only when that record is finished.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Context
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.ll100.bang_english.R
import com.ll100.leaf.account.CoursewareStandard
import com.ll100.leaf.account.HomeworkPaper
import com.ll100.leaf.account.WorkathonStudent
import com.ll100.leaf.utils.DateFormatter
import com.ll100.leaf.utils.ScoreFormatter

import java.math.BigDecimal

/**
 * workathoners must be non-null before the grid asks for a count or item, since getCount and
 * getItem use !!. sortedWorkathonersMapping maps student ids to displayed ranks.
 */
class WorkathonerGridAdapter(
    private val workathoners: List<WorkathonStudent>?,
    context: Context,
    workathonerRecords: List<HomeworkPaper>?,
    standard: CoursewareStandard,
    totalScore: BigDecimal,
    sortedWorkathonersMapping: HashMap<Long, Int>,
    val clickItemAction: ((element: HomeworkPaper) -> Unit)?
) :
    BaseAdapter() {

    private var workathonerRecords: List<HomeworkPaper>? = workathonerRecords
    private var standard: CoursewareStandard = standard
    private var totalScore: BigDecimal = totalScore
    private var displayMode: String? = null
    private var rankingMapping: HashMap<Long, Int> = sortedWorkathonersMapping
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Stores the list without notifying the adapter, so callers must trigger a redraw to see it.
     */
    fun setWorkathonerRecords(workathonerRecords: List<HomeworkPaper>?) {
        this.workathonerRecords = workathonerRecords
    }

    fun setTotalScore(totalScore: BigDecimal) {
        this.totalScore = totalScore
    }

    override fun getCount(): Int {
        return workathoners!!.size
    }

    override fun getItem(position: Int): WorkathonStudent {
        return workathoners!![position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View = inflater.inflate(R.layout.workathoners_grid_item, null)
        val viewHolder = ViewHolder(
            view.findViewById(R.id.workathoner_item_name),
            view.findViewById(R.id.workathoner_item_score),
            view.findViewById(R.id.workathoner_item_finishedTime),
            view.findViewById(R.id.workathoner_item_overdue),
            view.findViewById(R.id.workathoner_item_check_status),
            view.findViewById(R.id.workathoner_item_ranking_text),
            view.findViewById(R.id.workathoner_item_revisal),
            view.findViewById(R.id.workathoner_submit_repeatedly)
        )
        view.tag = viewHolder

        val workathoner = this.getItem(position)
        viewHolder.itemNameTextView.text = workathoner.student.name

        // This is null when the record list is null or no workathonerId equals the student id;
        // with duplicates, the first match wins.
        val foundRecord = this.workathonerRecords?.firstOrNull() {
            it.workathonerId == workathoner.id
        }

        // A record with finishedAt set shows either a formatted result or, with no score, the
        // completed label. Every other case shows the incomplete label and a placeholder time.
        if (foundRecord?.finishedAt != null) {
            val foundRecordScore= foundRecord.score
            // For example, an accuracyOf result of 0.87654 becomes 87.654 after multiplying by 100
            // and 87.7 after half-up rounding to one place, and that value is graded below.
            if (foundRecordScore != null) {
                // Share of the total score as a percentage, one decimal place
                val accuracy = ScoreFormatter.accuracyOf(
                    foundRecord.score!!,
                    this.totalScore
                ).multiply(BigDecimal(100)).setScale(1, BigDecimal.ROUND_HALF_UP)
                viewHolder.itemFinishedTextView.textSize = 20f
                // Unknown or missing display modes fall back to the percent format
                viewHolder.itemFinishedTextView.text = when (this.displayMode) {
                    "rank" -> {
                        // rank and shanghai_rank build the same text: the grade from the
                        // configured standard followed by a half-size suffix.
                        val rankBuilder = SpannableStringBuilder()
                        rankBuilder.append(
                            ScoreFormatter.formatRankGrade(
                                ScoreFormatter.gradeOf(
                                    accuracy,
                                    standard
                                )
                            )
                        )
                        // The span covers only the suffix, so the grade keeps the 20sp size set
                        // above.
                        val suffix = SpannableString(" 等级")
                        suffix.setSpan(RelativeSizeSpan(0.5f), 0, suffix.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                        rankBuilder.append(suffix)
                        rankBuilder
                    }
                    "shanghai_rank" -> {
                        val rankBuilder = SpannableStringBuilder()
                        rankBuilder.append(
                            ScoreFormatter.formatRankGrade(
                                ScoreFormatter.gradeOf(
                                    accuracy,
                                    standard
                                )
                            )
                        )
                        val suffix = SpannableString(" 等级")
                        suffix.setSpan(RelativeSizeSpan(0.5f), 0, suffix.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                        rankBuilder.append(suffix)
                        rankBuilder
                    }
                    "score" -> {
                        // This shows the raw score rather than the accuracy, with the same
                        // half-size suffix.
                        val scoreBuilder = SpannableStringBuilder()
                        scoreBuilder.append("${foundRecord.score}")
                        val suffix = SpannableString(" 分")
                        suffix.setSpan(RelativeSizeSpan(0.5f), 0, suffix.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                        scoreBuilder.append(suffix)
                        scoreBuilder
                    }

                    else -> {
                        // This branch grades against CoursewareStandard.percent, whatever the
                        // standard field holds.
                        val grade = ScoreFormatter.gradeOf(
                            accuracy,
                            CoursewareStandard.percent
                        )
                        ScoreFormatter.formatScore(CoursewareStandard.percent, grade)
                    }
                }
            } else {
                viewHolder.itemFinishedTextView.textSize = 17f
                viewHolder.itemFinishedTextView.text = "已完成"
            }
            viewHolder.finishedTimeTextView.text = DateFormatter.formatDuration(foundRecord.spentTime)
        } else {
            viewHolder.finishedTimeTextView.text = "-:--"
            viewHolder.itemFinishedTextView.textSize = 17f
            viewHolder.itemFinishedTextView.text = "未完成"
        }

        // Badges test isFinished rather than finishedAt, so they are decided separately from the
        // result text above.
        if (foundRecord != null && foundRecord.isFinished) {
            if (foundRecord.overdue) {
                viewHolder.overdueHomework.visibility = View.VISIBLE
            } else {
                viewHolder.overdueHomework.visibility = View.GONE
            }

            // An unconfirmed record shows the check badge and hides the overdue badge even when
            // overdue, so the overdue badge appears only on confirmed records.
            if (!foundRecord.isConfirmed) {
                viewHolder.checkStatus.visibility = View.VISIBLE
                viewHolder.overdueHomework.visibility = View.GONE
            } else {
                viewHolder.checkStatus.visibility = View.GONE
            }

            // revised is compared with true, so null hides the icon just as false does.
            if (foundRecord.revised != true) {
                viewHolder.revisedIcon.visibility = View.GONE
            } else {
                viewHolder.revisedIcon.visibility = View.VISIBLE
            }

            // Only two or more submissions show the repeat icon.
            if (foundRecord.submissionCount > 1) {
                viewHolder.repeatedlyIcon.visibility = View.VISIBLE
            } else {
                viewHolder.repeatedlyIcon.visibility = View.GONE
            }
        } else {
            viewHolder.overdueHomework.visibility = View.GONE
            viewHolder.checkStatus.visibility = View.GONE
            viewHolder.revisedIcon.visibility = View.GONE
        }

        // foundRecord is captured per cell. A tap does nothing when the record is missing or
        // unfinished, or when clickItemAction is null.
        view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (foundRecord != null && foundRecord.isFinished) {
                    clickItemAction?.invoke(foundRecord)
                }
            }
        })

        // A student absent from rankingMapping gets empty text; otherwise the rank shows as its
        // number, so 3 becomes "3".
        viewHolder.rankingTextView.text = (this.rankingMapping[workathoner.id] ?: "").toString()

        return view
    }

    /**
     * Holds the eight views looked up in getView and is stored as the view's tag.
     */
    inner class ViewHolder(
        val itemNameTextView: TextView,
        val itemFinishedTextView: TextView,
        val finishedTimeTextView: TextView,
        val overdueHomework: TextView,
        val checkStatus: TextView,
        val rankingTextView: TextView,
        val revisedIcon: TextView,
        val repeatedlyIcon: TextView
    ) {
    }

    /**
     * Recognised values are rank, shanghai_rank and score. Anything else, including the initial
     * null, selects the percent format.
     */
    fun setDisplayMode(displayMode: String?) {
        this.displayMode = displayMode
    }
}

/*
 * Feeds a grid of small pie-chart cells, one per paper element, each labelled with its question
 * number. getView inflates a fresh cell and adds a revision icon when an answer sheet item matches
 * the question. It passes question elements to PieChartHolder.bind, which picks a colour or score
 * ring from the TestableMode and that question's responses. Every cell, question or not, reports
 * taps as the element id through onItemClick.
 */
package com.ll100.leaf.ui.common.testable

import android.graphics.Color
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.ll100.bang_english.R
import com.ll100.leaf.model.AnswerSheetItem
import com.ll100.leaf.model.InputStatus
import com.ll100.leaf.model.PaperElement
import com.ll100.leaf.model.RevisionState
import com.ll100.leaf.model.ScoreMode
import com.ll100.leaf.model.UserInput
import com.ll100.leaf.utils.ColorUtils
import com.ll100.leaf.utils.ScoreUtils
import org.apache.commons.math3.fraction.BigFraction

class QuestionItem(
        private val entries: List<PaperElement>,
        val onItemClick: (Long) -> Unit,
        private val style: TestableMode,
        private val responses: List<UserInput>?,
        private val revisionItems: List<AnswerSheetItem>) : BaseAdapter() {

    override fun getCount() = entries.size
    override fun getItem(pos: Int): Any = entries[pos]
    override fun getItemId(pos: Int) = pos.toLong()
    /**
     * The recycled view argument is ignored, so each call inflates and binds a new cell.
     */
    override fun getView(pos: Int, view: View?, viewGroup: ViewGroup): View {
        val layout = LayoutInflater.from(viewGroup.context).inflate(R.layout.question_stat_cell, viewGroup, false)
        val holder = PieChartHolder(layout, pos)
        layout.setTag(holder)
        val entry = entries[pos]
        if (entry.isQuestion) {
            // Takes the first revision item whose questionId matches. A pending state shows the
            // pending icon, and any other state shows the revised icon.
            val revisionItem = revisionItems.find{ it.questionId == entry.question!!.id }
            val icon = layout.findViewById<ImageView>(R.id.pie_chart_icon)
            if (revisionItem != null) {
                icon.visibility = View.VISIBLE
                if (revisionItem.state == RevisionState.pending) {
                    icon.setImageDrawable(ContextCompat.getDrawable(layout.context, R.drawable.ic_revisal_pending))
                } else {
                    icon.setImageDrawable(ContextCompat.getDrawable(layout.context, R.drawable.ic_revisal_revisd))
                }
            } else {
                icon.visibility = View.GONE
            }
            // bind dereferences entry.question with !!, so only question elements reach it.
            holder.bind(entry, style, responses)
        }
        holder.setOnSingleTap {
            onItemClick(entry.id)
        }
        return layout
    }

    /**
     * Wraps one cell's PieChart; pos is accepted but not stored.
     */
    class PieChartHolder(private val view: View, pos: Int) {
        private var pieChart: PieChart = view.findViewById(R.id.pie_chart)

        /**
         * Adapts the chart gesture callbacks so that a single tap on the chart runs onTap.
         */
        private class TapListener(val onTap: () -> Unit) : ChartGestureAdapter() {
            override fun onChartSingleTapped(event: MotionEvent?) {
                onTap()
            }
        }

        fun bind(entry: PaperElement, style: TestableMode, responses: List<UserInput>?) {
            val question = entry.question!!
            // Null when responses is null. PREVIEW then reaches filteredResponses!!, so that mode
            // needs a non-null list.
            val filteredResponses = responses?.filterTo(ArrayList<UserInput>()) { it.questionId == question.id }
            if (style == TestableMode.PENDING) {
                showStatus("muted", entry.questionNo!!)
            }
            if (style == TestableMode.PREVIEW) {
                if (filteredResponses!!.isEmpty()) {
                    showStatus("warning", entry.questionNo!!)
                } else {
                    showStatus("muted", entry.questionNo!!)
                }
            }
            // Sums the scores, notes whether any response is collected, and keeps the most severe
            // status across all responses.
            if (style == TestableMode.FINISHED) {
                var responseScore = BigFraction.ZERO
                var existCollected = false
                var responseStatus: InputStatus? = null
                filteredResponses?.forEach {
                    responseScore = ScoreUtils.add(responseScore, it.score ?: BigFraction.ZERO)
                    if (existCollected || it.collected) {
                        existCollected = true
                    }
                    // The list runs from most to least severe. The loop stops on reaching the
                    // status already held, so only a more severe one can replace it. For example,
                    // statuses correct, wrong, processed give correct, then wrong, and wrong
                    // stays.
                    for (each in listOf(InputStatus.pending, InputStatus.wrong, InputStatus.processed, InputStatus.correct)) {
                        if (responseStatus == each) {
                            break
                        }
                        if (it.status == each) {
                            responseStatus = each
                        }
                    }
                }
                // With no responses, responseStatus is null and "null" is passed, which showStatus
                // maps to the normal colours. The collected flag is passed to showScore as
                // isWrong.
                if (question.scoreRule == ScoreMode.state) {
                    showStatus(responseStatus.toString(), entry.questionNo!!)
                } else if (question.scoreRule == ScoreMode.score) {
                    showScore(responseScore, entry.questionNo!!, entry.questionScore!!, existCollected)
                } else {
                    showStatus("muted", entry.questionNo!!)
                }
            }
        }

        /**
         * Draws a full single-colour ring. Each style maps to a triple of centre text colour (at
         * 0.1 alpha), hole colour and slice colour.
         */
        fun showStatus(style: String, title: String) {
            val values = ArrayList<PieEntry>()
            val colorMapping = mapOf(
                "normal" to Triple(
                        ColorUtils.withAlpha(ContextCompat.getColor(view.context, R.color.dark_gray), 0.1f),
                        ContextCompat.getColor(view.context, R.color.transparent),
                        ContextCompat.getColor(view.context, R.color.dark_gray)
                ),
                "muted" to Triple(
                        ColorUtils.withAlpha(ContextCompat.getColor(view.context, R.color.light_gray), 0.1f),
                        ContextCompat.getColor(view.context, R.color.transparent),
                        ContextCompat.getColor(view.context, R.color.light_gray)
                ),
                "pending" to Triple(
                        ColorUtils.withAlpha(ContextCompat.getColor(view.context, R.color.light_gray), 0.1f),
                        ContextCompat.getColor(view.context, R.color.transparent),
                        ContextCompat.getColor(view.context, R.color.light_gray)
                ),
                "warning" to Triple(
                        ColorUtils.withAlpha(ContextCompat.getColor(view.context, R.color.warning), 0.1f),
                        ContextCompat.getColor(view.context, R.color.transparent),
                        ContextCompat.getColor(view.context, R.color.warning)
                ),
                "processed" to Triple(
                        ColorUtils.withAlpha(ContextCompat.getColor(view.context, R.color.dark_gray), 0.1f),
                        ContextCompat.getColor(view.context, R.color.transparent),
                        ContextCompat.getColor(view.context, R.color.dark_gray)
                ),
                "correct" to Triple(
                        ColorUtils.withAlpha(ContextCompat.getColor(view.context, R.color.question_stat_correct), 0.1f),
                        ContextCompat.getColor(view.context, R.color.question_stat_correct_light),
                        ContextCompat.getColor(view.context, R.color.question_stat_correct)
                ),
                "wrong" to Triple(
                        ColorUtils.withAlpha(ContextCompat.getColor(view.context, R.color.question_stat_wrong), 0.1f),
                        ContextCompat.getColor(view.context, R.color.question_stat_wrong_light),
                        ContextCompat.getColor(view.context, R.color.question_stat_wrong)
                )
            )
            // Any unknown key, including "null" and "pending" from the state list, falls back to
            // "normal" unless it is listed in the map.
            val colors = colorMapping[style] ?: colorMapping["normal"]!!
            pieChart.setCenterTextColor(colors.first)
            pieChart.holeColor = colors.second
            // A single entry of weight 1 fills the whole ring with one colour.
            values.add(PieEntry(1f))
            drawPie(values, listOf(colors.third), title)
        }

        /**
         * Splits the ring into the earned ratio and the remainder. For example, a ratio of 3/4
         * gives slices of 0.75 and 0.25. When isWrong is false, the earned part is in the correct
         * colour and the rest is grey. When isWrong is true, the earned part is grey and the rest
         * is in the wrong colour.
         */
        fun showScore(score: BigFraction, title: String, totalScore: BigFraction, isWrong: Boolean) {
            val greyColor = ContextCompat.getColor(view.context, R.color.light_gray)
            val values = ArrayList<PieEntry>()
            val colors = if (isWrong) {
                listOf(greyColor, ContextCompat.getColor(view.context, R.color.question_stat_wrong))
            } else {
                listOf(ContextCompat.getColor(view.context, R.color.question_stat_correct), greyColor)
            }

            pieChart.setCenterTextColor(Color.BLACK)
            val ratioScore = ScoreUtils.ratio(score, totalScore)
            values.add(PieEntry(ratioScore.toFloat()))
            values.add(PieEntry(1 - ratioScore.toFloat()))
            drawPie(values, colors, title)
        }

        /**
         * Clears the chart and rebuilds its data, so a cell shows only its latest status or score.
         */
        private fun drawPie(values: ArrayList<PieEntry>, colors: List<Int>, title: String) {
            pieChart.clear()
            val pieDataSet = PieDataSet(values, "")
            pieDataSet.colors = colors
            pieDataSet.sliceSpace = (0f)
            pieDataSet.selectionShift = (0f)

            val data = PieData(pieDataSet)
            // A value text size of zero hides the slice numbers, leaving only the centre title.
            data.setValueTextSize(0f)


            pieChart.setDrawEntryLabels(true)
            // A hole radius of 90 leaves a thin ring around the centre text.
            pieChart.holeRadius = (90f)
            pieChart.data = (data)
            pieChart.centerText = (title)
            pieChart.setCenterTextSize(15f)
            pieChart.setDrawCenterText(true)
            // Touch must stay on, or the gesture listener set by setOnSingleTap receives no taps.
            pieChart.setTouchEnabled(true)
            pieChart.isRotationEnabled = (false)

            pieChart.legend.isEnabled = (false)
            pieChart.description.isEnabled = (false)
        }

        /**
         * Replaces any gesture listener the chart already had.
         */
        fun setOnSingleTap(onItemClick: () -> Unit) {
            pieChart.onChartGestureListener = TapListener(onItemClick)
        }
    }
}

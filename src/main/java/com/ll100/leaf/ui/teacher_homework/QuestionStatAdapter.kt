/*
 * Shows one list row per paper element, each with a pie chart of how the class did on that
 * question and a coloured text giving the wrong and correct shares. getView reads the per-question
 * status and score maps for the element's question id, computes ratios, and hands four pie entries
 * to StatisticsCellViewHolder.bindChart. Score-ruled questions use summed fractional scores; other
 * questions use counts of correct, wrong and pending statuses. The holder's colour order in
 * bindChart must match the order in which getView adds the slices.
 */
package com.ll100.leaf.ui.teacher_homework

import android.graphics.Color
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.ll100.bang_english.R
import com.ll100.leaf.model.InputStatus
import com.ll100.leaf.model.PaperAttempt
import com.ll100.leaf.model.PaperElement
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.ScoreMode
import com.ll100.leaf.ui.common.testable.ChartGestureAdapter
import com.ll100.leaf.utils.ColorUtils
import com.ll100.leaf.utils.div
import com.ll100.leaf.utils.minus
import com.ll100.leaf.utils.plus
import org.apache.commons.math3.fraction.BigFraction
import java.text.DecimalFormat

/**
 * Outer keys of both mappings are question ids, looked up by question.id; the inner maps are only
 * counted or summed, so their keys do not change the result.
 */
class QuestionStatAdapter(
    private val entries: List<PaperElement>,
    private val questionStatMapping: Map<Long, Map<Long, InputStatus>>,
    private val questionScoreMapping: Map<Long, Map<Long, BigFraction>>,
    private val workathonersCount: Int,
    private val answerSheets: ArrayList<PaperAttempt>,
    val onItemClick: (PaperElement) -> Unit
) : BaseAdapter() {

    override fun getCount(): Int = entries.size

    override fun getItem(position: Int) : Any = entries[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup) : View {
        val view : View
        val viewHolder : StatisticsCellViewHolder

        // Row views are recycled: a fresh view is inflated only when none is offered, and the
        // holder stored in its tag is reused otherwise.
        if (convertView == null) {
            val inflater = LayoutInflater.from(parent.context)
            view = inflater.inflate(R.layout.workathon_statistics_cell, parent, false)
            viewHolder = StatisticsCellViewHolder(view)
            view.tag = viewHolder
        } else {
            view = convertView
            viewHolder = view.tag as StatisticsCellViewHolder
        }

        val entry: PaperElement = entries[position]
        // Every entry must carry a question; a null one throws here.
        val question: Question = entry.question!!

        // A question with no stats entry is treated as having no answers, so all counts are zero.
        val attemptQuestionStatMapping = questionStatMapping[question.id] ?: HashMap()
        val correctCount = attemptQuestionStatMapping.count { it.value == InputStatus.correct }
        val wrongCount = attemptQuestionStatMapping.count { it.value == InputStatus.wrong }
        val pendingCount = attemptQuestionStatMapping.count { it.value == InputStatus.pending }
        val doneCount = wrongCount + correctCount

        val attemptQuestionScoreMapping = questionScoreMapping[question.id] ?: HashMap()
        val correctScore = attemptQuestionScoreMapping.values.fold(BigFraction.ZERO) { result, score -> result + score }
        // Total possible score is per-question score times the number of workathoners; a zero
        // total becomes one so the divisions below never divide by zero.
        val totalScore = (entry.questionScore ?: BigFraction.ZERO).multiply(workathonersCount)
            .let {
                if (it == BigFraction.ZERO) BigFraction.ONE
                else it
            }
        // Each attempt's lost points are question score minus its score. Example: score 2, eight
        // attempts summing 12 gives wrongScore 16 - 12 = 4.
        val wrongScore =
            attemptQuestionScoreMapping.values.fold(BigFraction.ZERO) { result, score -> result + ((entry.questionScore ?: BigFraction.ZERO) - score) }
        // With 10 workathoners and the numbers above, correctRatio = 12/20 = 0.6, wrongRatio =
        // 4/20 = 0.2 and doneRatio = 0.8.
        val correctRatio = correctScore / totalScore
        val wrongRatio = wrongScore / totalScore
        val doneRatio = wrongRatio + correctRatio

        // Pie slices: correct, pending, not submitted, wrong
        val positionRatios = ArrayList<PieEntry>()
        // The pattern multiplies by 100 and keeps at most one decimal, so 0.755 becomes "75.5%".
        val decimalFormat = DecimalFormat("#.#%")
        val (wrongRatioText, correctRatioText) = if (question.scoreRule == ScoreMode.score) {
            // Text shares are relative to what was done, not to the whole class: 0.2/0.8 gives
            // "25%" and 0.6/0.8 gives "75%".
            val wrongRatioText = decimalFormat.format(if (doneRatio != BigFraction.ZERO) wrongRatio / doneRatio else 0)
            val correctRatioText = decimalFormat.format(if (doneRatio != BigFraction.ZERO) correctRatio / doneRatio else 0)
            positionRatios.add(PieEntry(correctRatio.toFloat()))
            // Scores carry no pending state, so that slice is always empty here; the third slice
            // takes the rest, 1 - 0.6 - 0.2 = 0.2 in the example.
            positionRatios.add(PieEntry(0.toFloat()))
            positionRatios.add(PieEntry((BigFraction.ONE - (correctRatio)  - (wrongRatio)).toFloat()))
            positionRatios.add(PieEntry(wrongRatio.toFloat()))
            Pair(wrongRatioText, correctRatioText)
        } else {
            // Count mode: 6 correct and 2 wrong give doneCount 8, so the texts are "75%" and
            // "25%". With nothing done, both fall back to "0.0%".
            val correctRatioText = if (doneCount == 0) 0.0.toString() + "%" else decimalFormat.format(correctCount / doneCount.toFloat())
            val wrongRatioText = if (doneCount == 0) 0.0.toString() + "%" else decimalFormat.format(wrongCount / doneCount.toFloat())
            positionRatios.add(PieEntry(correctCount / workathonersCount.toFloat()))
            positionRatios.add(PieEntry(pendingCount / workathonersCount.toFloat()))
            // Workathoners without an answer sheet form the not-submitted slice.
            positionRatios.add(PieEntry((workathonersCount - (answerSheets.size)) / workathonersCount.toFloat()))
            positionRatios.add(PieEntry(wrongCount / workathonersCount.toFloat()))
            Pair(wrongRatioText, correctRatioText)
        }

        viewHolder.bindChart(positionRatios, entry.questionNo ?: "")
        val spanString = SpannableStringBuilder()
        // A warning-coloured "! " prefix marks questions that still have pending answers.
        if (pendingCount > 0) {
            val ptext = SpannableString("! ")
            val warningColor: Int = ContextCompat.getColor(view.context, R.color.warning)
            ptext.setSpan(ForegroundColorSpan(warningColor), 0, ptext.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spanString.append(ptext)
        }

        // Wrong text comes first; the correct colour spans from the end of the wrong text, so it
        // also covers the two separating spaces.
        val ratioText = wrongRatioText + "  " + correctRatioText
        var ctext = SpannableString(ratioText)
        val colorRep: Int = ContextCompat.getColor(view.context, R.color.question_stat_wrong)
        val wrongColor: Int = ColorUtils.lighten(colorRep, 0.3f)
        ctext.setSpan(ForegroundColorSpan(wrongColor), 0, wrongRatioText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val colorCorrect: Int = ContextCompat.getColor(view.context, R.color.question_stat_correct)
        val correctColor: Int = ColorUtils.lighten(colorCorrect, 0.3f)
        ctext.setSpan(ForegroundColorSpan(correctColor), wrongRatioText.length, ctext.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spanString.append(ctext)

        viewHolder.gradeText.text = spanString
        // The listener is replaced on every bind, so a recycled row reports the entry it currently
        // shows.
        viewHolder.setOnChartGestureListener {
            onItemClick(entry)
        }
        return view
    }

    class StatisticsCellViewHolder(private val view: View) {
        private val pieChart: PieChart = view.findViewById(R.id.pie_chart)
        val gradeText: TextView = view.findViewById(R.id.chart_grade)


        fun bindChart(entries: List<PieEntry>, centerText: String) {
            // Clearing first drops the data left over from the row's previous entry.
            pieChart.clear()

            val colors = ArrayList<Int>()
            colors.add(ColorUtils.lighten(ContextCompat.getColor(view.context, R.color.question_stat_correct), 0.3f))
            colors.add(ContextCompat.getColor(view.context, R.color.warning))
            colors.add(ContextCompat.getColor(view.context, R.color.border_primary_color))
            colors.add(ColorUtils.lighten(ContextCompat.getColor(view.context, R.color.question_stat_wrong), 0.3f))
            val dataSet = PieDataSet(entries, "")
            dataSet.colors = colors
            dataSet.sliceSpace = 0f
            // Zero selection shift keeps a tapped slice from moving out of the ring.
            dataSet.selectionShift = 0f

            val pieData = PieData(dataSet)
            // Value text size is zero because the row text shows the ratios.
            pieData.setValueTextSize(0f)
            pieChart.setDrawEntryLabels(true)
            pieChart.setHoleRadius(75f)
            pieChart.data = pieData
            pieChart.centerText = centerText
            pieChart.setCenterTextColor(Color.BLACK)
            // Center text longer than four characters gets a smaller font so it fits inside the
            // hole.
            pieChart.setCenterTextSize(if (centerText.length > 4) 13f else 15f)
            pieChart.setDrawCenterText(true)
            pieChart.setTouchEnabled(true)
            pieChart.setRotationEnabled(false)
            pieChart.legend.isEnabled = false
            pieChart.description.isEnabled = false
        }

        /**
         * Only a single tap calls back; other gestures keep ChartGestureAdapter's handling.
         */
        fun setOnChartGestureListener(onItemClick : () -> Unit) {
            pieChart.onChartGestureListener = object: ChartGestureAdapter() {
                override fun onChartSingleTapped(me: MotionEvent?) {
                    onItemClick()
                }
            }
        }
    }
}

/*
 * Holds a generated practice exercise with its paper entries, answer inputs and processing state.
 * Its methods derive question lists and, in eventProps(), build tracking properties that include a
 * score computed from the correct inputs.
 */
package com.ll100.leaf.model

import com.ll100.leaf.utils.ScoreFormatter
import com.ll100.leaf.utils.update
import java.math.BigDecimal

class Exercise : BaseModel(), EventTrackable {
    lateinit var headingTitle: String
    lateinit var type: ExamKind
    var generatedTimes: Int = 0
    var remainRecordsCount: Int = 0
    lateinit var state: ProcessState
    var answerInputs: List<UserInput> = arrayListOf()
    var testPaperEntries: ArrayList<PaperElement> = arrayListOf()
    var interpretation: Interpretation? = null

    fun questions(): List<Question> {
        // Keeps entry order, and throws if an entry flagged as a question has a null question.
        return testPaperEntries.filter {
            it.isQuestion
        }.map {
            it.question!!
        }
    }

    val code: String
        get() {
            // Prefixes the id, so id 42 gives EX42.
            return "EX%d".format(id)
        }

    fun collectedQuestionIds(): List<Long> {
        // distinct keeps the order of first occurrence.
        return answerInputs.filter { it.collected }.map { it.questionId }.distinct()
    }

    override fun eventProps(): Map<String, Any> {

        // Both redo kinds share one label, and every other kind gets the other label.
        val category = when {
            type == ExamKind.ErrorbagRedoExam -> "错题重做"
            type == ExamKind.RedoExam -> "错题重做"
            else -> "错题强化"
        }

        val props = hashMapOf<String, Any>(
            "练习类型" to category,
            "练习编号" to code,
            "练习名称" to headingTitle,
            "生成批次" to generatedTimes,
            "剩余题数" to remainRecordsCount
        )

        // The scale stays 2 as correct inputs are added, so 3 right out of 4 passes 3.00 and 4.00
        // to the formatter.
        val totalQuestionCount = BigDecimal(answerInputs.size).setScale(2, BigDecimal.ROUND_HALF_UP)
        var rightQuestionCount = BigDecimal(0).setScale(2, BigDecimal.ROUND_HALF_UP)

        for (answerInput in answerInputs) {
            if (answerInput.status == InputStatus.correct) {
                rightQuestionCount = rightQuestionCount.add(BigDecimal(1))
            }
        }

        props.update(ScoreFormatter.buildScoreMap(rightQuestionCount, totalQuestionCount))

        return props
    }
}

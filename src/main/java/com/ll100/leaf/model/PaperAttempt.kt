/*
 * Records one student's attempt at a paper with its scores, answer inputs and revision items.
 * Helpers derive processing state from processingQuestionsCount, filter revision items by pending
 * state or by question, and list distinct wrong or collected question ids. eventProps turns the
 * attempt into tracking properties.
 */
package com.ll100.leaf.model

import com.ll100.leaf.utils.GsonUtils
import com.ll100.leaf.utils.ScoreFormatter
import com.ll100.leaf.utils.update
import java.math.BigDecimal
import java.util.Date

class PaperAttempt() : BaseModel(), EventTrackable {
    var homeworkPaperId: Long = 0
    var testPaperId: Long = 0
    var studentId: Long = 0
    var spentTime: Long? = null
    lateinit var score: BigDecimal
    lateinit var accuracy: BigDecimal
    lateinit var totalScore: BigDecimal
    lateinit var createdAt: Date

    var userInputs: MutableList<UserInput> = mutableListOf()
    var homeworkPaper: HomeworkSubmission? = null
    var pendingQuestionsCount: Int = 0
    var processingQuestionsCount: Int = 0
    var interpretation: Interpretation? = null
    val revisionItems: List<AnswerSheetItem> = mutableListOf()

    fun findPendingRevisionItem(): List<AnswerSheetItem> {
        return revisionItems.filter { it.state == RevisionState.pending }
    }
    fun isProcessing(): Boolean {
        return this.processingQuestionsCount > 0
    }

    /**
     * True whenever processingQuestionsCount is zero or below.
     */
    fun isProcessed(): Boolean {
        return !isProcessing()
    }

    /**
     * Elements whose question is null add a null id to the lookup list.
     */
    fun findRevisionItem(questions: MutableList<PaperElement>): List<AnswerSheetItem> {
        val questionIds = questions.map {
            it.question?.id
        }
        return revisionItems.filter {
            questionIds.contains(it.questionId)
        }
    }

    override fun eventProps(): Map<String, Any> {
        val result: MutableMap<String, Any> = hashMapOf()
        // Both values are rounded half up to two places, so 7.125 becomes 7.13 and 7.124 becomes
        // 7.12. score and totalScore must already be set, or reading them throws.
        val scoreValue = score.setScale(2, BigDecimal.ROUND_HALF_UP)
        val totalScoreValue = totalScore.setScale(2, BigDecimal.ROUND_HALF_UP)

        val scoreProps = ScoreFormatter.buildScoreMap(scoreValue, totalScoreValue)
        // 记录具体用户作答
        val statValues = hashMapOf<Long, String?>()
        userInputs.forEach {
            statValues.update(it.questionInputId, it.answerText)
        }
        result["用户答案"] = GsonUtils.toJson(statValues)
        result.putAll(scoreProps)
        return result
    }

    /**
     * An id appears only once, even when several of its inputs are wrong.
     */
    fun wrongQuestionIds(): List<Long> {
        return userInputs.filter { it.status == InputStatus.wrong }.map { it.questionId }.distinct()
    }

    fun collectedQuestionIds(): List<Long> {
        return userInputs.filter { it.collected }.map { it.questionId }.distinct()
    }

}

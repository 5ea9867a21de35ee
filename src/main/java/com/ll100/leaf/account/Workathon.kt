/*
 * An assignment batch for a class, with deadline, publish data, stage and the courseware it holds.
 * A non-empty exam number marks it as an exam.
 */
package com.ll100.leaf.account

import com.ll100.leaf.model.BaseModel
import java.util.Date

class Workathon : BaseModel(), HasEventProps {

    companion object {
        /**
         * Shared by all instances; keys are display labels and values are stage codes.
         */
        val stages = hashMapOf("预习" to "prepare", "课堂" to "classroom", "课后" to "home", "考试" to "exam")
    }

    lateinit var deadlineAt: Date
    var examNo: String? = null
    lateinit var assignerName: String
    lateinit var stage: String
    lateinit var stageText: String
    lateinit var publishedAt: Date
    var published: Boolean = false
    var workathonersCount: Int = 0
    lateinit var subjectName: String
    var subjectId: Long = 0
    var remark: String? = null
    /**
     * True only when examNo is non-null and non-empty.
     */
    val isExam: Boolean get() = !examNo.isNullOrEmpty()

    lateinit var clazz: Clazz
    override var eventProps: MutableMap<String, Any> = hashMapOf()

    var homeworks: List<Courseware2> = ArrayList()

    /**
     * Scans homeworks by id; returns false when the list is empty.
     */
    fun hasHomework(id: Long?): Boolean {
        return homeworks.any { it.id == id }
    }
}

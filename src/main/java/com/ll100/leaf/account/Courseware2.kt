/*
 * Holds one courseware item as a model whose kind is the plain string coursewareType. Each
 * is-check compares that string with one exact, case-sensitive literal, and typeName turns the
 * first check that matches into a display label.
 */
package com.ll100.leaf.account

import com.ll100.leaf.model.BaseModel

class Courseware2 : BaseModel(), HasEventProps {
    lateinit var coursewareStandard: CoursewareStandard
    /**
     * This must be set before any is-check or typeName call, because reading an unset lateinit
     * throws UninitializedPropertyAccessException.
     */
    lateinit var coursewareType: String
    lateinit var schoolbook: Schoolbook
    var workathonId: Long = 0
    lateinit var coursewareName: String
    lateinit var textbookName: String
    var partitionName: String? = null
    lateinit var coursewareToken: String
    var coursewareId: Long = 0
    var allowDisplayCorrect = false
    var testPaperPartitionId: Long? = null

    fun isTestPaper(): Boolean {
        return coursewareType == "TestPaper"
    }

    fun isReference(): Boolean {
        return coursewareType == "Reference"
    }


    fun isListenText(): Boolean {
        return coursewareType == "ListenText"
    }

    fun isSpeechText(): Boolean {
        return coursewareType == "SpeechText"
    }

    fun isRepeatText(): Boolean {
        return coursewareType == "RepeatText"
    }

    /**
     * The checks run in order and each compares with a different literal, so at most one matches.
     * Any other value, such as "Video", falls through to the fallback label.
     */
    fun typeName(): String {
      return when {
          isTestPaper() -> "试卷练习"
          isReference() -> "文章阅读"
          isListenText() -> "课本听力"
          isSpeechText() -> "课本朗读"
          isRepeatText() -> "课本跟读"
          else -> "未知"
      }
    }

    override var eventProps: Map<String, Any> = hashMapOf()
}

/*
 * Describes a courseware item whose kind is decided by its runtime subclass. The is-checks turn
 * the subclass into flags, and typeName turns those flags into a display label. The class also
 * acts as a heading item and an event-trackable object, and can copy itself into the account
 * Courseware type.
 */
package com.ll100.leaf.model

import java.math.BigDecimal

open class Courseware2 : BaseModel(), HeadingItem, EventTrackable {
    lateinit var code: String
    lateinit var state: String
    lateinit var rowId: String

    lateinit var name: String
    lateinit var precision: BigDecimal
    lateinit var standard: ScoreDisplayType
    lateinit var textbookSeries: String
    var partitionName: String? = null
    var textbookId: Long = 0
    var productCode: String? = null
    var estimateTime: Int = 0
    var tagList: List<String> = ArrayList()

    var unitTextId: Long? = 0
    var errorbagUnitId: Long? = null
    var errorbagQuestionsCount: Int = 0

    var categoryName: String? = null

    override val title: String
        get() = name

    var badges: List<String> = ArrayList()

    override fun headingType(): String {
        return "Courseware"
    }

    /**
     * The key is built from id alone, so for id 5 it is "courseware- 5", keeping the space after
     * the hyphen.
     */
    fun pageCachedKey(): String {
        return "courseware- $id"
    }

    val isSpeechText: Boolean
        get() {
            return this is MediaCourseware
        }

    val isTestPaper: Boolean
        get() {
            return this is Paper
        }

    val isListenText: Boolean
        get() {
            return this is ContentBlock
        }

    val isReference: Boolean
        get() {
            return this is ReferenceText
        }

    val isRepeatText: Boolean
        get() {
            return this is MediaBlock
        }

    /**
     * True only when productCode is exactly "member"; a null code or any other code gives false.
     */
    val isMemberRequired: Boolean
        get() {
            return productCode == "member"
        }

    val isTrial: Boolean
        get() {
            return badges.contains("trial")
        }

    fun online(): Boolean {
        return state == "online"
    }

    /**
     * The checks run in a fixed order and the first match wins, so an object that passes two
     * checks gets the earlier label. If no check matches, the fallback label is returned.
     */
    fun typeName(): String {
        if (isTestPaper) {
            return "试卷练习"
        }
        if (isReference) {
            return "文章阅读"
        }
        if (isListenText) {
            return "课本听力"
        }
        if (isSpeechText) {
            return "课本朗读"
        }
        if (isRepeatText) {
            return "课本跟读"
        }
        return "未知"
    }

    /**
     * Copies only id, name, estimateTime, textbookSeries (as textbookName) and partitionName;
     * every other field of the target keeps its default.
     */
    fun toV3Courseware(): com.ll100.leaf.account.Courseware {
        val courseware = com.ll100.leaf.account.Courseware()
        courseware.id = id
        courseware.name = name
        courseware.estimateTime = estimateTime
        courseware.textbookName = textbookSeries
        courseware.partitionName = partitionName

        return courseware
    }

    /**
     * Reads name and code, which are lateinit, so calling this before both are assigned throws;
     * the type entry comes from typeName.
     */
    override fun eventProps(): MutableMap<String, Any> {
        return mutableMapOf(
            Pair("课件名称", name),
            Pair("课件编号", code),
            Pair("课件类型", typeName())
        )
    }
}

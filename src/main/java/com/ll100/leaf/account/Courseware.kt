/*
 * Base courseware model that serves as a heading item. Its is-flags are decided by which subclass
 * the instance is, and toV2Courseware copies a subset of its fields into a Courseware2.
 */
package com.ll100.leaf.account

import com.ll100.leaf.model.BaseModel
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.HeadingItem
import com.ll100.leaf.model.ScoreDisplayType
import com.ll100.leaf.utils.GsonUtils
import java.math.BigDecimal

open class Courseware : BaseModel(), HeadingItem, HasEventProps {
    lateinit var code: String
    lateinit var precision: BigDecimal
    lateinit var name: String
    var estimateTime: Int = 0
    var grouping: String? = null
    var textbookId: Long = 0
    lateinit var textbookName: String
    var creatorName: String? = null
    lateinit var standard: CoursewareStandard
    var ticketCode: String? = null
    var partitionName: String? = null
    lateinit var token: String

    var badges: MutableList<String> = mutableListOf()
    var tagList: MutableList<String> = mutableListOf()

    var unitTextId: Long? = 0
    var suggestedSchoolbookId: Long? = 0
    /**
     * True only when badges holds the exact string trial.
     */
    val isTrial: Boolean
        get() = badges.contains("trial")
    override var eventProps: MutableMap<String, Any> = mutableMapOf()

    /**
     * Reuses name, so reading title before name is set throws.
     */
    override val title: String
        get() = name

    /**
     * Builds a fresh Courseware2 from these fields. Any unset lateinit field (code, precision,
     * name, textbookName, standard) makes this throw.
     */
    fun toV2Courseware(): Courseware2 {
        val courseware2 = Courseware2()
        courseware2.badges = badges
        courseware2.id = id
        courseware2.name = name
        courseware2.textbookSeries = textbookName
        courseware2.estimateTime = estimateTime
        courseware2.code = code
        courseware2.precision = precision
        // The enum's name string is parsed with GsonUtils into ScoreDisplayType, so both types
        // must use matching constant names.
        courseware2.standard = GsonUtils.fromJson(standard.toString(), ScoreDisplayType::class.java)
        return courseware2
    }

    /**
     * Constant tag identifying this heading kind, shared by every subclass.
     */
    override fun headingType(): String {
        return "Courseware"
    }

    /**
     * These flags test the runtime class, so a plain Courseware instance reports all of them
     * false.
     */
    val isRepeatText: Boolean
        get() = this is AttachmentRecord

    val isTestPaper: Boolean
        get() = this is TestPaper

    val isListenText: Boolean
        get() = this is MediaContent

    val isReference: Boolean
        get() = this is Attachment

    val isSpeechText: Boolean
        get() = this is CoursewareMedia
}

/*
 * Models one element of a paper, tagged by type, and its boolean getters classify it from that
 * type and its heading level.
 */
package com.ll100.leaf.model

import org.apache.commons.math3.fraction.BigFraction

class PaperElement : BaseModel() {
    lateinit var type: ElementType2

    var contentHtml: String? = null

    var question: Question? = null
    var level: Int? = null
    var questionScore: BigFraction? = null
    var column: Int? = null
    var questionNo: String? = null
    var suite: Suite? = null

    var formattedContent: List<FormattedPart> = ArrayList()
    var partitionId: Long? = null

    val isSuite: Boolean
        get() = type == ElementType2.suite

    val isQuestion: Boolean
        get() = type == ElementType2.question

    /**
     * Only a heading with level exactly 2 is primary, so a null level does not count.
     */
    val isPrimaryHeading: Boolean
        get() = type == ElementType2.heading && level == 2

    /**
     * Any non-primary heading counts as secondary, for example level 3 or a null level.
     */
    val isSecondaryHeading: Boolean
        get() = type === ElementType2.heading && !isPrimaryHeading
}

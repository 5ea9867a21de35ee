/*
 * Describes a chosen courseware within a textbook and turns it into analytics event properties.
 */
package com.ll100.leaf.model

import com.ll100.leaf.utils.update

class CoursewareSelection : BaseModel(), EventTrackable {

    var checked = false
    /**
     * These three must be assigned before eventProps runs, since reading an unset lateinit
     * property throws.
     */
    lateinit var textbookSeries: String
    lateinit var schoolbook: Textbook
    lateinit var courseware: Courseware2

    var partitionName: String? = null
    // when set, eventProps also reports the courseware name and code with this partition
    var partitionId: Long? = null
    var allowDisplayCorrect = false

    override fun eventProps(): Map<String, Any>? {
        val fields = hashMapOf<String, Any>()
        fields["辅导书"] = textbookSeries
        // Schoolbook properties are merged in both branches; only with a partition are courseware
        // name and code added, each joined to the partition value by " / ".
        if (partitionId != null) {
            // A null partitionName still renders, so name "Unit 1" gives "Unit 1 / null".
            fields.update("课件名称", "${courseware.name} / ${partitionName}")
            fields.update("课件编号", "${courseware.code} / ${partitionId}")
            fields.update(schoolbook.eventProps())
        } else {
            fields.update(schoolbook.eventProps())
        }
        return fields
    }
}

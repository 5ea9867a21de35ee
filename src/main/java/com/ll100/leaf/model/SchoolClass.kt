/*
 * Models a school class with its school, grade, editions and schoolbooks, reports region, school
 * and class name as event properties, and finds a schoolbook by subject.
 */
package com.ll100.leaf.model

class SchoolClass : BaseModel(), EventTrackable {
    lateinit var school: AuthorizedOrganization
    lateinit var fullname: String
    lateinit var gradeCode: String
    var editions: MutableList<Edition> = arrayListOf()
    var schoolbooks: MutableList<Textbook> = arrayListOf()
    var studentshipsCount = 0

    override fun eventProps(): Map<String, Any>? {
        // Region parts are joined with " / ", so ["A", "B"] becomes "A / B".
        return mutableMapOf("区域" to school.region.joinToString(" / "), "学校" to school.name, "班级" to fullname)
    }

    /**
     * Returns the first schoolbook whose subject id equals subjectId; a null subjectId never
     * matches, so the result is null.
     */
    fun findSchoolbook(subjectId: Long?): Textbook? {
        schoolbooks.forEach {
            if (subjectId != null && it.subject.id == subjectId) {
                return it
            }
        }
        return null
    }

    /**
     * Matches by subject id, so a null subject matches no schoolbook.
     */
    fun findSchoolbook(p: Subject?): Textbook? {
        return schoolbooks.firstOrNull { it.subject.id == p?.id }
    }

    /**
     * Delegates to the school, so school must be assigned before this is called.
     */
    fun allowPersonalPurchase(): Boolean {
        return school.allowPersonalPurchase
    }
}

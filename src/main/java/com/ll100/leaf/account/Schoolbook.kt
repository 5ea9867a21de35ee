/*
 * Textbook metadata that yields a cache key, a display name and a Textbook model. fullname and
 * toV2Schoolbook read lateinit name fields, which throw if unset.
 */
package com.ll100.leaf.account

import com.ll100.leaf.model.BaseModel
import com.ll100.leaf.model.Subject
import com.ll100.leaf.model.Textbook

class Schoolbook : BaseModel(), HasEventProps {
    var semester: String? = null
    lateinit var volumeName: String
    lateinit var coverUrl: String
    var gradeCode: String? = null
    var semesterName: String? = null
    lateinit var editionName: String
    lateinit var subjectName: String
    var subjectId: Long = 0
    /**
     * Edition, then a space, then volume: editionName "A" and volumeName "B" give "A B".
     */
    val fullname: String get() = "%s %s".format(editionName, volumeName)
    override var eventProps: MutableMap<String, Any> = hashMapOf()
    var gradeName: String? = null

    /**
     * For example, subjectId 3 and id 7 give "SUBJECT-3-schoolbook-7".
     */
    fun toCacheKey(): String {
        return "SUBJECT-$subjectId-schoolbook-$id"
    }

    /**
     * editionName becomes series, and the subject is rebuilt from subjectId and subjectName;
     * semester, semesterName and gradeName are not carried over.
     */
    fun toV2Schoolbook(): Textbook {
        val textbook = Textbook()
        textbook.id = id
        textbook.volumeName = volumeName
        textbook.coverUrl = coverUrl
        textbook.gradeCode = gradeCode
        textbook.series = editionName
        textbook.subject = Subject().apply {
            id = subjectId
            name = subjectName
        }
        return textbook
    }
}

/*
 * Describes a courseware package with its tags, coursewares and counts, and treats it as
 * recommended when its tags include RECOMMEND.
 */
package com.ll100.leaf.model

class CoursewarePackage(id: Long) : BaseModel() {
    lateinit var name: String
    lateinit var lookupBy: String
    lateinit var description: String
    lateinit var coverUrl: String
    var grouping: String? = null
    var tagList: List<String> = mutableListOf()
    var coursewares: List<Courseware2> = mutableListOf()

    var errorbagQuestionsCount: Int = 0
    var coursewaresCount: Int = 0

    /**
     * The constructor id has no property of its own, so it is stored in the inherited id field.
     */
    init {
        this.id = id
    }

    fun isRecommend(): Boolean {
        return tagList.contains("RECOMMEND")
    }
}

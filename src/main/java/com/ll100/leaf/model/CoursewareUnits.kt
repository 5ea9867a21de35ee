/*
 * Groups a named set of units with their tags and an errorbag question count.
 */
package com.ll100.leaf.model

class CoursewareUnits: BaseModel() {
    lateinit var name: String
    var units: MutableList<Unit2> = arrayListOf()
    var unitTagList: MutableList<String> = arrayListOf()
    var errorbagQuestionsCount = 0
}

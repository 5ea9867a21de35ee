/*
 * Grade model with a fixed catalogue of twelve grades kept in its companion object.
 */
package com.ll100.leaf.account

import com.ll100.leaf.model.BaseModel

class Grade(code: String, name: String) : BaseModel() {
    companion object {
        /**
         * Names are in the same order as options, so edit both lists together.
         */
        private val gradeList: List<String> = listOf("一年级", "二年级", "三年级", "四年级", "五年级",
                "六年级", "七年级", "八年级", "九年级", "高一", "高二", "高三")
        /**
         * Codes run from grade01 to grade12, and every call to getGrades returns this same list
         * instance.
         */
        private val options: List<Grade> = listOf(
                Grade("grade01", "一年级"),
                Grade("grade02", "二年级"),
                Grade("grade03", "三年级"),
                Grade("grade04", "四年级"),
                Grade("grade05", "五年级"),
                Grade("grade06", "六年级"),
                Grade("grade07", "七年级"),
                Grade("grade08", "八年级"),
                Grade("grade09", "九年级"),
                Grade("grade10", "高一"),
                Grade("grade11", "高二"),
                Grade("grade12", "高三"))

        fun getGradeNames(): List<String> {
            return gradeList
        }

        fun getGrades(): List<Grade> {
            return options
        }
    }

    /**
     * Constructor arguments seed mutable properties, so the catalogue entries can be altered.
     */
    var name: String = name
    var code: String = code
}

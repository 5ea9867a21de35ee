/*
 * Describes a school grade by name and code, and its companion keeps fixed grade labels and a
 * default grade code.
 */
package com.ll100.leaf.model

class Grade(var name: String, var code: String) :
    BaseModel() {
    /**
     * Defaults to 0 because the constructor does not set it.
     */
    var number: Int = 0

    companion object {
        private val gradeList = listOf(
            "一年级",
            "二年级",
            "三年级",
            "四年级",
            "五年级",
            "六年级",
            "七年级",
            "八年级",
            "九年级",
            "高一",
            "高二",
            "高三"
        );

        private val options = listOf(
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
            Grade("grade12", "高三")
        )

        /**
         * Returns a constant, the same string as the seventh entry's first argument in options.
         */
        fun defaultGradeCode(): String {
            return "grade07"
        }
    }
}

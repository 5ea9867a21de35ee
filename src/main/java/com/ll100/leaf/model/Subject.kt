/*
 * code decides the subject checks: "chinese" and "english" are matched exactly, so other spellings
 * or case give false for both.
 */
package com.ll100.leaf.model

class Subject : BaseModel() {
    lateinit var code: String
    lateinit var name: String
    var ticketCode: String? = null

    val isChinese: Boolean
        get() = code == "chinese"

    val isEnglish: Boolean
        get() = code == "english"

    /**
     * E.g. subject id 3 gives "SUBJECT-3", the prefix of Textbook.toCacheKey().
     */
    fun toCacheKey(): String {
        return "SUBJECT-" + id
    }
}

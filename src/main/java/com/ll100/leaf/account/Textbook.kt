/*
 * Describes a textbook with a required name, description, cover link and lookupBy, plus an
 * optional grouping and tags.
 */
package com.ll100.leaf.account

import com.ll100.leaf.model.BaseModel

class Textbook : BaseModel() {
    var grouping: String? = null
    lateinit var name: String
    lateinit var description: String
    lateinit var coverUrl: String
    var tagList: MutableList<String> = mutableListOf()
    lateinit var lookupBy: String

    /**
     * The match is exact and case-sensitive: ["RECOMMEND"] returns true, while ["recommend"] and
     * an empty list return false.
     */
    fun isRecommend(): Boolean {
        return tagList.contains("RECOMMEND")
    }
}

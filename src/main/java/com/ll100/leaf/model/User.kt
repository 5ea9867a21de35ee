/*
 * Models a user profile and bases identity on id alone, keeping equals and hashCode consistent
 * with each other.
 */
package com.ll100.leaf.model

import java.util.Date

open class User() : BaseModel() {
    lateinit var username: String
    lateinit var nameOrder: String
    lateinit var usercode: String
    var name: String? = null
    var gender: String? = null
    var genderText: String? = null
    var birthday: Date? = null
    var avatarUrl: String? = null
    var authcode: String? = null

    /**
     * Exact, case-sensitive comparison; a null or any other gender makes both checks false.
     */
    fun isMale(): Boolean {
        return gender == "male"
    }
    fun isFemale(): Boolean {
        return gender == "female"
    }

    override fun equals(other: Any?): Boolean {
        return when (other) {
            is User -> other.id == id
            else -> super.equals(other)
        }
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}

/*
 * Models a user account with optional student or teacher extras, grade, city and subscriptions.
 * Subscription questions are answered by comparing each subscription's expiry date with the
 * current time. The user's role is read from which extra object is set, so a user with both extras
 * counts as both student and teacher.
 */
package com.ll100.leaf.account

import com.ll100.leaf.model.BaseModel
import java.util.Date

class UserProfile : BaseModel(), HasEventProps {
    var userId: Long = 0
    lateinit var name: String
    var nickname: String? = null
    lateinit var usercode: String
    var avatarUrl: String? = null
    lateinit var gender: String
    lateinit var genderText: String
    var phone: String? = null
    var phoneRequired: Boolean = false
    var channels: MutableList<String> = mutableListOf()
    var teacherExtra: Profile? = null
    var studentExtra: UserProfile2? = null
    var primaryGrade: Grade? = null
    var primaryCity: RegionInfo? = null
    var subscriptions: List<Subscription> = mutableListOf()
    override var eventProps: MutableMap<String, Any> = hashMapOf()

    /**
     * False when there is no student extra, no primary school, or the school's flag is null.
     */
    fun allowPersonalPurchase(): Boolean {
        return studentExtra?.primarySchool?.allowPersonalPurchase ?: false
    }

    fun getDisplayName(): String {
        return nickname ?: name
    }

    fun isFemale(): Boolean {
        return gender == "female"
    }

    fun isMale(): Boolean {
        return gender == "male"
    }

    /**
     * True only if every subscription is past its expiry date and also flagged expired. An empty
     * list also gives true, because all() is true on no elements.
     */
    fun isMemberExpired(): Boolean {
        return subscriptions.all { Date() > it.expiredOn && it.isExpired }
    }

    val isStudent: Boolean
        get() = studentExtra != null

    val isTeacher: Boolean
        get() = teacherExtra != null

    /**
     * A null ticket code counts as subscribed. Otherwise the first subscription with that code
     * must expire no earlier than now, so expiredOn equal to the current time still passes.
     */
    fun subscribed(ticketCode: String?): Boolean {
        return if (ticketCode == null) true else {
            val expiredOn = subscriptions.find { it.ticketCode == ticketCode }?.expiredOn
            expiredOn != null && Date() <= expiredOn // 判断是否过期
        }
    }

    /**
     * Runs exactly one callback: subscribed when a matching subscription has not expired, expired
     * when it has, and unsubscribed when none matches. Unlike subscribed(), a null ticketCode is
     * matched against subscriptions whose code is null.
     */
    fun subscriptionJudge(
        ticketCode: String?,
        subscribedCall: () -> Unit,
        expiredCall: () -> Unit,
        unsubscribedCall: () -> Unit
    ) {
        val expiredOn = subscriptions.find { it.ticketCode == ticketCode }?.expiredOn
        if (expiredOn != null) {
            return if (Date() <= expiredOn)
                subscribedCall.invoke()
           else
                expiredCall.invoke()
        }
        unsubscribedCall.invoke()
    }
}

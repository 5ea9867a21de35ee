/*
 * Holds a user's profile, decides the user's role from the runtime type of user, supplies tracking
 * properties and checks subscriptions by ticket code. Each subscription check takes the first
 * subscription whose ticket code equals the given one and compares its expiry with the current
 * time. Equality and hashing depend only on user, so user must be set before either is used.
 */
package com.ll100.leaf.model

import com.ll100.leaf.account.Subscription
import java.util.Date

open class UserProfile : BaseModel(), EventTrackable {
    lateinit var name: String
    var nickname: String? = null
    var avatarUrl: String? = null
    var lastPasswordChangedAt: Date? = null
    lateinit var user: User

    var primaryCity: District? = null
    var primaryGrade: Grade? = null

    var phone: String? = null

    var phoneRequired: Boolean = false

    var channels: List<String> = ArrayList()

    var teacherExtra: UserStats? = null
    var studentExtra: UserStats? = null

    var subscriptions: List<Subscription> = ArrayList()

    fun allowPersonalPurchase(): Boolean {
        // Yields false whenever studentExtra or its primaryClazz is null.
        return studentExtra?.primaryClazz?.allowPersonalPurchase() ?: false
    }

    fun personalOrSchoolString(): String {
        return if (allowPersonalPurchase()) {
            "请去家长端开通"
        } else {
            "尚未开通"
        }
    }

    open fun isTeacher(): Boolean {
        return user is DefaultModel
    }

    val student: MemberStatus? get() = user as? MemberStatus

    open fun isStudent(): Boolean {
        return user is MemberStatus
    }

    /**
     * Hashes only user so that it stays consistent with equals; reading the unset lateinit user
     * throws UninitializedPropertyAccessException.
     */
    override fun hashCode(): Int {
        return user.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        return if (other is UserProfile) {
            other.user == this.user
        } else {
            super.equals(other)
        }
    }

    override fun eventProps(): Map<String, Any> {
        // A missing nickname or phone becomes an empty string, and a stored phone gets a +86
        // prefix.
        return mutableMapOf(
                "\$name" to name,
                "昵称" to (nickname ?: ""),
                "\$phone" to (if (phone != null) "+86${phone}" else ""),
                "用户编号" to user.usercode)
    }

    val displayName: String get() {
        return nickname ?: name
    }

    fun subscribed(ticketCode: String?): Boolean {
        // A null ticketCode matches only a subscription whose ticketCode is also null, and any
        // later matches are ignored.
        val currentSubscription = subscriptions.firstOrNull { item -> item.ticketCode == ticketCode }
        val expiredAt = currentSubscription?.expiredOn

        // Returns true while now is at or before expiredOn, and false when there is no match or
        // the expiry is null.
        return expiredAt?.let {
            (Date()) <= expiredAt
        } ?: false
    }

    fun subscribed(subject: Subject?): Boolean {
        // A null subject compares against null, so it matches a subscription without a ticket
        // code.
        val currentSubscription = subscriptions.firstOrNull { item -> item.ticketCode == subject?.ticketCode }
        val expiredAt = currentSubscription?.expiredOn

        return expiredAt?.let {
            (Date()) <= expiredAt
        } ?: false
    }

    fun subscriptionJudge(subject: Subject?, subscribedCall: () -> Unit, expiredCall: () -> Unit, unsubscribedCall: () -> Unit) {
        val currentSubscription = subscriptions.firstOrNull { item -> item.ticketCode == subject?.ticketCode }
        val expiredAt = currentSubscription?.expiredOn

        // Exactly one callback runs: subscribed when now ≤ expiredOn, expired once past it, and
        // unsubscribed when there is no match or no expiry.
        if (expiredAt != null) {
            if ((Date()) <= expiredAt) {
                subscribedCall()
            } else {
                expiredCall()
            }
        } else {
            unsubscribedCall()
        }
    }

    fun subscriptionJudge(ticketCode: String?, subscribedCall: () -> Unit, expiredCall: () -> Unit, unsubscribedCall: () -> Unit) {
        val currentSubscription = subscriptions.firstOrNull { item -> item.ticketCode == ticketCode }
        val expiredAt = currentSubscription?.expiredOn

        if (expiredAt != null) {
            if ((Date()) <= expiredAt) {
                subscribedCall()
            } else {
                expiredCall()
            }
        } else {
            unsubscribedCall()
        }
    }
}

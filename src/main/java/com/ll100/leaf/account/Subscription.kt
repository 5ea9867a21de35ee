/*
 * Subscription record with an expiry check.
 */
package com.ll100.leaf.account

import com.ll100.leaf.model.BaseModel
import java.util.Date

class Subscription : BaseModel() {
    lateinit var expiredOn: Date
    var isExpired: Boolean = false
    lateinit var ticketCode: String
    var userId: Long = 0

    /**
     * Returns false when isExpired is set. Otherwise it is true while now is not after expiredOn,
     * including the exact instant.
     */
    fun subscribed(): Boolean {
        if (isExpired) return false
        return Date().compareTo(expiredOn) <= 0
    }
}

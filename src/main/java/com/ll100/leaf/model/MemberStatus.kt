/*
 * User that also carries membership expiry fields.
 */
package com.ll100.leaf.model

import java.util.Date

class MemberStatus : User() {
    var memberExpiredOn: Date? = null
    /**
     * The setter is private, so outside code can only read this flag.
     */
    var memberExpired: Boolean = false
        private set
}

/*
 * Holds one announcement with its read and modal flags and an optional link.
 */
package com.ll100.leaf.model

import org.joda.time.DateTime
import java.util.Date

class Announcement: BaseModel() {
    lateinit var title: String
    lateinit var content: String
    lateinit var category: String
    lateinit var categoryText: String
    lateinit var publishedAt: Date
    lateinit var expiredAt: Date
    lateinit var publisherName: String
    var readed: Boolean = false
    var modal: Boolean = false
    var url: String? = null
    /**
     * Compared with the current time on each read, and throws if expiredAt was never set.
     */
    val isExpired: Boolean
        get() = DateTime(expiredAt).isBeforeNow
}

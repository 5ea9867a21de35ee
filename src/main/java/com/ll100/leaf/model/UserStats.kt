/*
 * Holds a user's points, unread notice count, primary class and teachership.
 */
package com.ll100.leaf.model

class UserStats : BaseModel(), EventTrackable {
    var primaryClazz: SchoolClass? = null
    var point: Int = 0
    var unreadedNoticesCount: Int = 0
    var primaryTeachership: Teachership? = null

    override fun eventProps(): Map<String, Any> {
        // Tracks the primary subject name, or nothing when there is no teachership.
        return if (primaryTeachership != null) {
            mutableMapOf("教授学科" to primaryTeachership!!.subject.name)
        } else {
            hashMapOf()
        }
    }
}

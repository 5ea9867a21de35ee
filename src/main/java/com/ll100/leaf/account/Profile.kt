/*
 * User profile with points, an unread notice count, an optional primary school and teachership,
 * and event properties.
 */
package com.ll100.leaf.account

import com.ll100.leaf.model.BaseModel

class Profile : BaseModel(),HasEventProps {
    var point: Int = 0
    var primarySchool: SubjectInfo? = null
    var primaryTeachership: Teachership? = null
    var unreadedNoticesCount: Int = 0
    override var eventProps: MutableMap<String, Any> = mutableMapOf()
}

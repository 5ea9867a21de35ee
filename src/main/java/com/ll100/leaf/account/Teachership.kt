/*
 * Links a subject, by id and name, to a Clazz and carries event properties.
 */
package com.ll100.leaf.account

import com.ll100.leaf.model.BaseModel

class Teachership : BaseModel() , HasEventProps {
    var subjectId: Long = 0
    lateinit var subjectName: String
    lateinit var clazz: Clazz
    override var eventProps: MutableMap<String, Any> = mutableMapOf()
}

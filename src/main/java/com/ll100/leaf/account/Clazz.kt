/*
 * Class model with full name, grade code, student count, and event properties for HasEventProps.
 */
package com.ll100.leaf.account

import com.ll100.leaf.model.BaseModel

class Clazz : BaseModel(), HasEventProps {
    lateinit var fullname: String
    lateinit var gradeCode: String
    var studentshipsCount: Int = 0
    override var eventProps: MutableMap<String, Any> = mutableMapOf()
}

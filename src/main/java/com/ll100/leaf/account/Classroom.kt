/*
 * Classroom model holding a name, teacher id and StudentRef list.
 */
package com.ll100.leaf.account

import com.ll100.leaf.model.BaseModel

class Classroom : BaseModel() {
    lateinit var name: String
    var teacherId: Long = 0
    var studentships: MutableList<StudentRef> = mutableListOf()
}

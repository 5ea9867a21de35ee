/*
 * Links a class id to a teacher and the subject taught.
 */
package com.ll100.leaf.model

class Teachership : BaseModel() {
    var clazzId: Long = 0
    lateinit var teacher: DefaultModel
    lateinit var subject: Subject
}

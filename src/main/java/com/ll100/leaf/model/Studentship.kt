/*
 * Both fields are lateinit and must be set before they are read.
 */
package com.ll100.leaf.model

import java.util.Date

/**
 * A student's membership in a class.
 */
class Studentship : BaseModel() {
    lateinit var student: MemberStatus
    lateinit var joinedAt: Date
}

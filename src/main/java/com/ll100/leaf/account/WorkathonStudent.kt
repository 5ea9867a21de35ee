/*
 * Holds the StudentInfo of one student in a workathon.
 */
package com.ll100.leaf.account

import com.ll100.leaf.model.BaseModel

class WorkathonStudent : BaseModel() {
    lateinit var student: StudentInfo
}

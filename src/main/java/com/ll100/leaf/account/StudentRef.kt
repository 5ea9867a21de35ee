/*
 * Wraps one StudentInfo, which throws if read before it is assigned.
 */
package com.ll100.leaf.account

import com.ll100.leaf.model.BaseModel

class StudentRef: BaseModel() {

  lateinit var student: StudentInfo
}

/*
 * Holds a teachership together with its student references and an optional classroom group, each
 * replaceable after construction.
 */
package com.ll100.leaf.ui.teacher_homework

import com.ll100.leaf.account.Classroom
import com.ll100.leaf.account.StudentRef
import com.ll100.leaf.account.Teachership
import com.ll100.leaf.model.BaseModel

class TeachershipGroup(teachership: Teachership, studentships: List<StudentRef>, group: Classroom?) : BaseModel() {
    var teachership = teachership
    var studentships = studentships
    var group = group
}

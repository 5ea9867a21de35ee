/*
 * Gives implementers one read-only homework paper, which may be null.
 */
package com.ll100.leaf.ui.teacher_homework

import com.ll100.leaf.account.HomeworkPaper

interface HomeworkProvider {
    val homeworkPaper: HomeworkPaper?
}

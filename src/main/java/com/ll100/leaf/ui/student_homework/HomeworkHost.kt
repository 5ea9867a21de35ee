package com.ll100.leaf.ui.student_homework

import com.ll100.leaf.account.HomeworkPaper
import com.ll100.leaf.account.UserProfile

/**
 * Implementers supply the current homework paper, if any, and the signed-in account.
 */
interface HomeworkHost {
    val homeworkPaper: HomeworkPaper?
    val account: UserProfile
}

/*
 * Builds a one-button alert from the student and the new credentials; the button only closes it.
 */
package com.ll100.leaf.ui.teacher_clazz

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.ll100.leaf.model.Credentials2
import com.ll100.leaf.model.MemberStatus

/**
 * Shows the password a student's account was reset to, so the teacher can pass it on.
 */
class ResetPasswordDialog(context: Context, student: MemberStatus, credentials: Credentials2) : AlertDialog(context) {
    init {
        setTitle("密码已重置")
        // A student with no name is shown by username on both the first and second lines.
        setMessage("学生: ${student.name ?: student.username}\n账号: ${student.username}\n新密码: ${credentials.password}")
        setButton(BUTTON_POSITIVE, "确定") { dialog, _ -> dialog.dismiss() }
    }
}

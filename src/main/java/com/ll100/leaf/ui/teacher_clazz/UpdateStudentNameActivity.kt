/*
 * Fills in the current name, checks that the typed name is not blank and sends it in one patch
 * request for the student in the class. While the request runs, the button is disabled and a
 * progress dialog is shown. Both are undone when the request ends, whether it succeeds or fails.
 */
package com.ll100.leaf.ui.teacher_clazz

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import app.annotation.VersionTag
import com.ll100.bang_english.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.ClazzStudentPatchRequest
import com.ll100.leaf.model.MemberStatus
import com.ll100.leaf.model.SchoolClass
import com.ll100.leaf.ui.common.school.StudentListActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView

/**
 * Renames a student of a class (extras "student" and "clazz"); the updated student goes back to
 * the caller under "student" with StudentListActivity.studentUpdatedResultCode.
 */
@VersionTag(R.layout.activity_update_student_name)
class UpdateStudentNameActivity : AccountActivity() {
    lateinit var student: MemberStatus
    lateinit var clazz: SchoolClass
    val nameEditText: EditText by bindView(R.id.update_student_name_edit_text)
    val submitButton: Button by bindView(R.id.update_student_name_submit)

    override fun onReady(savedInstanceState: Bundle?) {
        setToolbarTitle("修改学生姓名")
        student = intent.getSerializableExtra("student") as MemberStatus
        clazz = intent.getSerializableExtra("clazz") as SchoolClass
        // A student with no name starts with an empty field.
        nameEditText.setText(student.name ?: "")
        submitButton.setOnClickListener { submit() }
    }

    private fun submit() {
        val name = nameEditText.text.toString()
        // A name made only of spaces is refused; a valid name is sent as typed, without trimming.
        if (name.isBlank()) {
            nameEditText.requestFocus()
            nameEditText.error = "学生姓名不能为空字符"
            return
        }

        showProgress("提交中, 请稍后")
        // The button is disabled only after the blank check, so a refused name leaves it usable.
        submitButton.isEnabled = false
        val req = ClazzStudentPatchRequest()
        req.initEndpoint()
        req.setClazz(clazz)
        req.setStudent(student)
        req.setName(name)
        request(req)
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                dismissDialog()
                submitButton.isEnabled = true
            }
            .subscribe({ updated ->
                student = updated
                val result = Intent()
                result.putExtra("student", updated)
                setResult(StudentListActivity.studentUpdatedResultCode, result)
                finish()
            }, { showError(it) })
    }
}

/*
 * Shows the username and authcode of the student passed in the "student" extra. Pressing back sets
 * AddStudentActivity.resultCode with the same student attached, which makes AddStudentActivity
 * forward it to its caller and finish.
 */
package com.ll100.leaf.ui.teacher_clazz

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import app.annotation.VersionTag
import com.ll100.bang_english.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model.MemberStatus as Student
import kotterknife.bindView

@VersionTag(R.layout.activity_add_student_success)
class AddStudentSuccessActivity : AccountActivity() {
  lateinit var student: Student
  val nameTextView: TextView by bindView(R.id.add_student_success_name)
  val passworkTextView: TextView by bindView(R.id.add_student_success_pwd)
  val authcodeTextView: TextView by bindView(R.id.add_student_success_authcode)

  override fun onReady(savedInstanceState: Bundle?) {
    setToolbarTitle("新建学生")
    student = intent.getSerializableExtra("student") as Student

    nameTextView.text = student.username
    passworkTextView.text = student.authcode
    authcodeTextView.text = student.authcode
  }

  /**
   * The result is set before super.onBackPressed finishes the activity, so it reaches the waiting
   * caller.
   */
  override fun onBackPressed() {
    val result = Intent().apply {
      putExtra("student", student)
    }
    setResult(AddStudentActivity.resultCode, result)
    super.onBackPressed()
  }
}

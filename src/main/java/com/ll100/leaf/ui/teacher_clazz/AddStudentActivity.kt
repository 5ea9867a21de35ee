/*
 * Collects a student name for the class passed in the "clazz" extra, checks that it is not blank,
 * and sends a ClazzStudentRequest for it. Both local and server validation errors land in the
 * shared errors object, which showNameError reads to mark the name field. On success the new
 * student is shown by AddStudentSuccessActivity, which is started for a result. When that screen
 * returns resultCode 101, this activity passes the same code and data to its own caller and
 * finishes, so the caller receives the student directly.
 */
package com.ll100.leaf.ui.teacher_clazz

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import app.annotation.VersionTag
import com.ll100.bang_english.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.ClazzStudentRequest
import com.ll100.leaf.client.ClientRequestInvalidException
import com.ll100.leaf.model.SchoolClass as Clazz
import com.ll100.leaf.model.MemberStatus as Student
import com.ll100.leaf.model.ValidationErrors
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import org.jetbrains.anko.intentFor
import kotterknife.bindView

@VersionTag(R.layout.activity_add_student)
class AddStudentActivity : AccountActivity() {
  companion object {
    /**
     * Result code shared with AddStudentSuccessActivity, and onActivityResult reacts only to this
     * value, so both screens must keep using this field rather than a literal.
     */
    var resultCode = 101
  }


  lateinit var clazz: Clazz
  val nameEditText: EditText by bindView(R.id.add_student_name)
  val submitButton: Button by bindView(R.id.add_student_submit)
  var errors = ValidationErrors()

  override fun onReady(savedInstanceState: Bundle?) {
    setToolbarTitle("新建学生")
    clazz = intent.getSerializableExtra("clazz") as Clazz
    submitButton.setOnClickListener { submit() }
  }

  private fun submit() {
    val name = nameEditText.text
    if (!validate()) {
      showNameError()
      return
    }

    showProgress("提交中, 请稍后")
    // Disabled to block a second submit while the request runs; doFinally re-enables it after
    // success, error or disposal.
    submitButton.isEnabled = false

    val req = ClazzStudentRequest()
    req.prepare()
    req.withClazz(clazz)
    req.setStudentName(name.toString())

    request(req)
        .observeOn(AndroidSchedulers.mainThread())
        .doFinally(Action {
          dismissDialog()
          submitButton.isEnabled = true
        })
        .subscribe(
            Consumer<Student> {
              startActivityForResult(intentFor<AddStudentSuccessActivity>("student" to it), 0)
            }, Consumer<Throwable> {
          // Only validation errors from the server are shown at the name field; other failures are
          // shown as an error message.
          when (it) {
            is ClientRequestInvalidException -> {
              errors = it.errors
              showNameError()
            }
            else -> showError(it)
          }

        })

  }

  private fun validate(): Boolean {
    // Cleared first so errors from an earlier server response do not linger once the name has been
    // corrected.
    errors.clear()

    val name = nameEditText.text
    if (name.isNullOrBlank()) {
      errors.add("student_name", "不能为空字符", "学生姓名不能为空字符")
    }

    return !errors.isNotEmpty()
  }

  fun showNameError() {
    if (errors.hasError("student_name")) {
      nameEditText.requestFocus()
      val nameErrors = errors.errors["student_name"] as ArrayList<String>?
      nameEditText.error = nameErrors?.first().toString()
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    when (resultCode) {
      AddStudentActivity.resultCode -> {
        setResult(AddStudentActivity.resultCode, data)
        finish()
      }
    }
    super.onActivityResult(requestCode, resultCode, data)
  }
}

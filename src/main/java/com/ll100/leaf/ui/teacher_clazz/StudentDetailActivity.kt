/*
 * Shows one student's profile from a class and lets the viewer reset the student's password,
 * rename them or remove them from the class. onReady reads the studentship and class from the
 * launching intent, fills the views, and wires each floating-menu button to a confirmation dialog
 * or a rename screen. Confirmed actions go to removeStudent or resetPassword, which send a request
 * and handle the reply on the main thread. Results go back to the caller through setResult:
 * removal returns the studentship, while the back button returns the current student, including
 * any rename received in onActivityResult.
 */
package com.ll100.leaf.ui.teacher_clazz

import android.content.DialogInterface
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import app.annotation.VersionTag
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.github.clans.fab.FloatingActionButton
import com.ll100.bang_english.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.StudentPasswordReset
import com.ll100.leaf.client.StudentshipDelete
import com.ll100.leaf.model.SchoolClass as Clazz
import com.ll100.leaf.model.MemberStatus as Student
import com.ll100.leaf.model.Studentship
import com.ll100.leaf.ui.common.school.StudentListActivity
import com.ll100.leaf.ui.common.widget.FloatingDraggableActionMenu
import com.ll100.leaf.utils.DateFormatter
import com.makeramen.roundedimageview.RoundedImageView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import org.jetbrains.anko.startActivityForResult

@VersionTag(R.layout.activity_student_detail_teacher)
class StudentDetailActivity : AccountActivity() {

    /**
     * Assigned in onReady; any earlier access throws because the property is lateinit.
     */
    lateinit var studentShip: Studentship
    lateinit var student: Student
    lateinit var clazz: Clazz

    /**
     * Each getter calls findViewById on every access, so nothing is cached and the views resolve
     * only after the layout is inflated.
     */
    val avatarImageView: RoundedImageView
        get() = findViewById(R.id.student_detail_round_image)

    val userCodeTextView: TextView
        get() = findViewById(R.id.student_detail_user_name)

    val nameTextView: TextView
        get() = findViewById(R.id.student_detail_name)

    val birthdayTextView: TextView
        get() = findViewById(R.id.student_detail_birthday)

    val sexTextView: TextView
        get() = findViewById(R.id.student_detail_sex)

    val joinAtTextView: TextView
        get() = findViewById(R.id.student_detail_join_at)

    val floatingDraggableActionMenu: FloatingDraggableActionMenu
        get() = findViewById(R.id.student_float_menu)

    val resetPwdButton: FloatingActionButton
        get() = findViewById(R.id.student_detail_reset_pwd)

    val editUserNameButton: FloatingActionButton
        get() = findViewById(R.id.student_detail_edit_user_name)

    val removeStudentButton: FloatingActionButton
        get() = findViewById(R.id.student_detail_remove_student)

    val vipIconImageView: ImageView
        get() = findViewById(R.id.student_container_vip_icon)

    override fun onReady(savedInstanceState: Bundle?) {
        // These casts throw if the launcher leaves out either extra.
        studentShip = intent.getSerializableExtra("studentShip") as Studentship
        clazz = intent.getSerializableExtra("clazz") as Clazz
        // Starts as the studentship's student, but onActivityResult may replace it with a renamed
        // copy while studentShip keeps the old one.
        student = studentShip.student

        val avatarUrl = student.avatarUrl
        // Skips the Glide load when the activity is already going away, since Glide rejects loads
        // for a destroyed activity.
        if (avatarUrl != null && !this.isFinishingOrDestroyed()) {
            this.runOnUiThread {
                Glide.with(this@StudentDetailActivity)
                    .load(avatarUrl)
                    .apply(RequestOptions().circleCrop())
                    .into(this@StudentDetailActivity.avatarImageView)
            }
        }

        userCodeTextView.setText(student.usercode)
        nameTextView.setText(student.name)
        // A null birthday shows fixed placeholder text instead of a formatted date.
        birthdayTextView.setText(if (student.birthday != null) DateFormatter.formatDate(student.birthday!!, DateFormatter.getChineseDatePattern()) else "未设置")
        sexTextView.setText(student.genderText)
        // Tint the VIP icon while the membership is still active
        if (!student.memberExpired) {
            vipIconImageView.setColorFilter(ContextCompat.getColor(this, R.color.warning), PorterDuff.Mode.SRC_IN)
        }
        joinAtTextView.setText(DateFormatter.formatDate(studentShip.joinedAt, DateFormatter.getChineseDatePattern()))

        // Student accounts lose the whole menu, so the visibility set on the remove button below
        // has no visible effect for them.
        if (requireAccount().isStudent) {
            floatingDraggableActionMenu.visibility = View.GONE
        }
        floatingDraggableActionMenu.setClosedOnTouchOutside(true)

        resetPwdButton.setImageResource(R.drawable.ic_edit_pwd)
        editUserNameButton.setImageResource(R.drawable.ic_edit_user_name)
        removeStudentButton.setImageResource(R.drawable.ic_student_remove)

        removeStudentButton.visibility = View.VISIBLE

        resetPwdButton.setOnClickListener {
            val dialog = AlertDialog.Builder(this@StudentDetailActivity)
            dialog.setMessage("确认重置该学生密码?")
            dialog.setPositiveButton("是") { dialog, which ->
                resetPassword()
            }
            dialog.setNegativeButton("取消", ResetPwdCancelListener)
            dialog.show()
            // The menu closes as soon as the dialog appears, whichever choice the user makes
            // later.
            floatingDraggableActionMenu.closeMenu(true)
        }

        editUserNameButton.setOnClickListener {
            // Request code 0 is not checked later; onActivityResult looks only at the result code.
            startActivityForResult<UpdateStudentNameActivity>(
                0,
                "student" to student,
                "clazz" to clazz
            )
            floatingDraggableActionMenu.closeMenu(true)
        }

        removeStudentButton.setOnClickListener {
            val dialog = AlertDialog.Builder(this@StudentDetailActivity)
            dialog.setMessage("确认移除该学生?")
            dialog.setPositiveButton("是") { dialog, which ->
                removeStudent()
            }
            dialog.setNegativeButton("取消", RemoveStudentCancelListener)
            dialog.show()
            floatingDraggableActionMenu.closeMenu(true)
        }
    }

    private fun removeStudent() {
        showProgress("正在将该学生从班级移除")
        val api = StudentshipDelete()
        api.initEndpoint()
        api.setClazz(clazz)
        api.setStudentship(studentShip)
        // doFinally hides the progress dialog after either success or error, before the stream
        // ends.
        request(api)
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally(Action { dismissDialog() })
            .subscribe({
                val intent = Intent()
                intent.putExtra("studentship", studentShip)
                // The caller gets the removed studentship under studentRemovedResultCode, then
                // this screen closes.
                setResult(StudentListActivity.studentRemovedResultCode, intent)
                finish()
            }, { showError(it) })
    }

    private fun resetPassword() {
        showProgress("修改中")
        val api = StudentPasswordReset()
        api.initEndpoint()
        api.setClazz(clazz)
        api.setStudent(student)
        // The response value is passed with the student to ResetPasswordDialog once the progress
        // dialog is dismissed.
        request(api)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                dismissDialog()
                ResetPasswordDialog(this, student, it).show()
            }, { showError(it) })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A rename arrives with studentUpdatedResultCode; the extras are force-unwrapped, so a
        // null intent would throw here.
        if (resultCode == StudentListActivity.studentUpdatedResultCode) {
            student = data!!.extras!!.get("student") as Student
            nameTextView.setText(student.name)
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Always reports studentUpdatedResultCode with the current student, even if no rename
     * happened, so the list can refresh that entry.
     */
    override fun onBackPressed() {
        val intent = Intent()
        intent.putExtra("student", student)
        setResult(StudentListActivity.studentUpdatedResultCode, intent)

        super.onBackPressed()
    }

    /**
     * Both cancel listeners only dismiss their dialog, leaving the student unchanged.
     */
    private object ResetPwdCancelListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    private object RemoveStudentCancelListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }
}

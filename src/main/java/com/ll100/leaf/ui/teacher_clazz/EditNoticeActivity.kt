/*
 * Fills the form from the passed notice and lets the teacher change the title, content and
 * deadline. All three are sent, with the class and notice, in one update request. The deadline is
 * kept in deadlineTime: it is set from the notice, changed only by the date picker and shown
 * through updateDeadlineText.
 */
package com.ll100.leaf.ui.teacher_clazz

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import app.annotation.VersionTag
import com.google.android.material.button.MaterialButton
import com.ll100.bang_english.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.TeacherNoticeUpdate
import com.ll100.leaf.model.Announcement
import com.ll100.leaf.model.SchoolClass
import com.ll100.leaf.ui.student_me.NoticesDetailActivity
import com.ll100.leaf.utils.DateFormatter
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.joda.time.DateTime

/**
 * Edits a class notice (extras "notice" and "clazz") on the create-notice form; the saved notice
 * goes back under "notice" with NoticesDetailActivity's edit code.
 */
@VersionTag(R.layout.activity_create_notice)
class EditNoticeActivity : AccountActivity() {
    lateinit var notice: Announcement
    lateinit var clazz: SchoolClass
    val titleEditText: EditText by bindView(R.id.create_notice_title_edit_text)
    val deadlineEditText: EditText by bindView(R.id.create_notice_deadline_at_item_time)
    val contentEditText: EditText by bindView(R.id.create_notice_content_edit_text)
    val actionButton: MaterialButton by bindView(R.id.create_notice_content_create_floating)
    /**
     * Replaced by the notice's expiry in onReady; the default applies only before that.
     */
    var deadlineTime: DateTime = DateTime.now()

    override fun onReady(savedInstanceState: Bundle?) {
        super.onReady(savedInstanceState)
        setToolbarTitle("编辑公告")
        notice = intent.getSerializableExtra("notice") as Announcement
        clazz = intent.getSerializableExtra("clazz") as SchoolClass

        titleEditText.setText(notice.title)
        contentEditText.setText(notice.content)
        deadlineTime = DateTime(notice.expiredAt)
        updateDeadlineText()

        // With no input type, no keyboard opens, and a tap opens the date picker instead of
        // typing.
        deadlineEditText.inputType = InputType.TYPE_NULL
        deadlineEditText.setOnClickListener { showDatePicker() }
        actionButton.text = "保存"
        actionButton.setOnClickListener { submit() }
    }

    private fun updateDeadlineText() {
        deadlineEditText.setText(DateFormatter.formatDate(deadlineTime.toDate(), DateFormatter.getDatePattern()))
    }

    private fun showDatePicker() {
        // The picker counts months from 0 and Joda counts from 1. Choosing March gives month 2,
        // which is stored as 3, and the picker is opened with monthOfYear - 1.
        val dialog = DatePickerDialog(this, DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            deadlineTime = DateTime(year, month + 1, dayOfMonth, 0, 0)
            updateDeadlineText()
        }, deadlineTime.year, deadlineTime.monthOfYear - 1, deadlineTime.dayOfMonth)
        // Days before today cannot be picked.
        dialog.datePicker.minDate = DateTime.now().millis
        dialog.show()
    }

    private fun submit() {
        val title = titleEditText.text.toString()
        val content = contentEditText.text.toString()
        // The title is checked before the content, so only the first empty field gets an error at
        // a time.
        if (title.isBlank()) {
            titleEditText.error = "标题不能为空"
            return
        }
        if (content.isBlank()) {
            contentEditText.error = "内容不能为空"
            return
        }

        // The button stays disabled until doFinally, so a second tap cannot send the update twice
        // while one request is running.
        actionButton.isEnabled = false
        showProgress("正在保存公告")
        val req = TeacherNoticeUpdate()
        req.initEndpoint()
        req.setClazz(clazz)
        req.setNotice(notice)
        req.setTitle(title)
        req.setContent(content)
        req.setExpiredAt(deadlineTime)
        request(req)
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                actionButton.isEnabled = true
                dismissDialog()
            }
            .subscribe({ updated ->
                val result = Intent()
                // The notice returned by the request replaces the old one for the caller.
                result.putExtra("notice", updated)
                setResult(NoticesDetailActivity.getEditRequestCode(), result)
                finish()
            }, { showError(it) })
    }
}

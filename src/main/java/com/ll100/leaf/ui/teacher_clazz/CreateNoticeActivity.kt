/*
 * Builds a class announcement from a title, content and deadline, and submits it as a
 * ClazzNoticeCreateRequest for the class passed in the "clazz" extra. The deadline starts on the
 * next weekday and can be changed through a date picker that refuses past days; the deadline field
 * takes no typed input. Blank title or content is caught locally, and server validation errors are
 * copied into the same errors object, so showErrors renders both kinds on the field layouts and
 * the error message view. A created Announcement is returned to the caller under
 * ClazzActivity.noticeResultCode.
 */
package com.ll100.leaf.ui.teacher_clazz

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import androidx.core.content.ContextCompat
import app.annotation.VersionTag
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import com.ll100.bang_english.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.ClazzNoticeCreateRequest
import com.ll100.leaf.client.ClientRequestInvalidException
import com.ll100.leaf.model.Announcement
import com.ll100.leaf.model.SchoolClass as Clazz
import com.ll100.leaf.model.ValidationErrors
import com.ll100.leaf.ui.common.school.ClazzActivity
import com.ll100.leaf.ui.common.testable.ErrorMessageView
import com.ll100.leaf.utils.DateFormatter
import com.ll100.leaf.utils.KeyboardUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import org.joda.time.DateTime
import org.joda.time.DateTimeConstants
import kotterknife.bindView

@VersionTag(R.layout.activity_create_notice)
class CreateNoticeActivity : AccountActivity(), View.OnFocusChangeListener {

  lateinit var clazz: Clazz
  val titleEditText: EditText by bindView(R.id.create_notice_title_edit_text)
  val titleLayout: TextInputLayout by bindView(R.id.create_notice_title_layout)
  val deadLineAtLayout: EditText by bindView(R.id.create_notice_deadline_at_item_time)
  val contentEditText: EditText by bindView(R.id.create_notice_content_edit_text)
  val contentLayout: TextInputLayout by bindView(R.id.create_notice_content_layout)
  val actionButton: MaterialButton by bindView(R.id.create_notice_content_create_floating)
  val errorMessageView: ErrorMessageView by bindView(R.id.error_message_view)
  /**
   * Starts as now, but onReady replaces it with setDefaultDeadline before it is shown; choices
   * from the picker set it to midnight of the chosen day.
   */
  var deadlineTime: DateTime = DateTime.now()

  var errors = ValidationErrors()

  override fun onReady(savedInstanceState: Bundle?) {
    super.onReady(savedInstanceState)
    setToolbarTitle("新增公告")
    setStatusBarColor(ContextCompat.getColor(this, R.color.white))
    // Order matters here: updateDeadlineText formats whatever deadlineTime holds, so the default
    // must be computed first.
    setDefaultDeadline()
    updateDeadlineText()
    clazz = intent.getSerializableExtra("clazz") as Clazz

    for (editText in listOf(titleEditText, deadLineAtLayout, contentEditText)) {
      editText.onFocusChangeListener = this
    }
    // TYPE_NULL keeps the keyboard from editing the date text; the click listener below opens the
    // picker instead.
    deadLineAtLayout.inputType = InputType.TYPE_NULL

    deadLineAtLayout.setOnClickListener {
      // Today is passed as the minimum date, so past days cannot be chosen.
      showDatePicker(deadlineTime, DateTime.now()) { dateTime ->
        deadlineTime = dateTime
        updateDeadlineText()
      }
    }

    actionButton.setOnClickListener {
      // Disabled at once so repeated taps cannot send duplicate notices; it is enabled again on
      // local validation failure or in doFinally.
      actionButton.isEnabled = false
      submit()
    }
  }

  private fun submit() {
    val title = titleEditText.text.toString()
    val content = contentEditText.text.toString()
    if (!validate()) {
      showErrors()
      actionButton.isEnabled = true
      return
    }

    showProgress("正在创建公告")
    val req = ClazzNoticeCreateRequest()
    req.initEndpoint()
    req.setClazz(clazz)
    req.setContent(content)
    req.setTitle(title)
    req.setExpiredAt(deadlineTime)

    request(req)
        .observeOn(AndroidSchedulers.mainThread())
        .doFinally(Action {
          actionButton.isEnabled = true
          dismissDialog()
        })
        .subscribe(Consumer<Announcement> {
          finishWithNotice(it)
        }, Consumer<Throwable> {
      // Only server validation errors reach the form; other failures are shown as an error message.
      when (it) {
        is ClientRequestInvalidException -> {
          errors = it.errors
          showErrors()
        }
        else -> showError(it)
      }

    })
  }

  // Default deadline is the first weekday after today
  private fun setDefaultDeadline() {
    // Example: on a Friday, tomorrow is Saturday, and two more days give Monday; on a Saturday,
    // tomorrow is Sunday, and one more day gives Monday. The time of day is kept from now.
    val dateTime = DateTime.now().plusDays(1);
    when (dateTime.dayOfWeek) {
      DateTimeConstants.SATURDAY -> {
        deadlineTime = dateTime.plusDays(2)
      }
      DateTimeConstants.SUNDAY -> {
        deadlineTime = dateTime.plusDays(1)
      }
      else -> {
        deadlineTime = dateTime
      }
    }
  }

  private fun updateDeadlineText() {
    deadLineAtLayout.setText(DateFormatter.formatDate(deadlineTime.toDate(), DateFormatter.getDatePattern()))
  }

  private fun validate(): Boolean {
    errors.clear()

    val title = titleEditText.text
    if (title.isNullOrBlank()) {
      errors.add("title", "不能为空字符", "标题不能为空")
    }
    val content = contentEditText.text
    if (content.isNullOrBlank()) {
      errors.add("content", "不能为空字符", "内容不能为空")
    }

    return !errors.isNotEmpty()
  }

  override fun onFocusChange(v: View, hasFocus: Boolean) {
    if (!hasFocus) {
      hideKeyboard()
    } else {
      KeyboardUtils.showKeyboard(v as EditText)
    }
  }

  fun showErrors() {
    errorMessageView.visibility = android.view.View.VISIBLE

    // Only the title and content layouts are mapped here, and fullMessage receives just these two
    // keys.
    val errorFields = hashMapOf("title" to titleLayout, "content" to contentLayout)
    errorMessageView.showErrors(errors.fullMessage(errorFields.keys.toList()))

    for ((attr, view) in errorFields.entries) {
      // Each layout is cleared first so a field fixed since the last attempt loses its old error;
      // only the first message for each field is displayed.
      view.error = null
      if (!errors.hasError(attr)) {
        continue
      }

      val nameErrors = errors.errors.get(attr) as ArrayList<String>?
      view.error = nameErrors?.first().toString()
      view.clearFocus()
    }
  }

  private fun finishWithNotice(notice: Announcement) {
    val result = Intent().apply {
      putExtra("notice", notice)
    }
    setResult(ClazzActivity.noticeResultCode, result)
    finish()
  }

  private fun showDatePicker(dateTime: DateTime, minDate: DateTime?, onSelectDate: (DateTime) -> Unit) {
    val datePickerDialog = DatePickerDialog(
        this,
        // The picker's month is zero-based
        DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
          onSelectDate(DateTime(year, month + 1, dayOfMonth, 0, 0))
        },
        dateTime.year,
        dateTime.monthOfYear - 1,
        dateTime.dayOfMonth
    )
    if (minDate != null) {
      // minDate is in milliseconds, matching DateTime.millis.
      datePickerDialog.datePicker.minDate = minDate.millis
    }
    datePickerDialog.show()
  }
}

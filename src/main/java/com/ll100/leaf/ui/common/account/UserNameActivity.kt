/*
 * Lets the signed-in user edit their nickname. The field is prefilled with the current display
 * name. A blank entry is rejected locally, with messages in errorMessageView and under the field,
 * and a non-blank one is sent as a ProfileUpdateRequest. The returned profile replaces the
 * session's account before the screen closes.
 */
package com.ll100.leaf.ui.common.account

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import app.annotation.VersionTag
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.ll100.bang_english.R
import com.ll100.leaf.account.UserProfile
import com.ll100.leaf.api.request.ProfileUpdateRequest
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model.ValidationErrors
import com.ll100.leaf.ui.common.testable.ErrorMessageView
import com.ll100.leaf.utils.ColorUtils
import com.ll100.leaf.utils.KeyboardUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import kotterknife.bindView

@VersionTag(R.layout.activity_user_name)
class UserNameActivity: AccountActivity() {
  val changeNameEditText by bindView<TextInputEditText>(R.id.user_change_name_et)
  val submitButton by bindView<MaterialButton>(R.id.submit_button)
  val inputLayout by bindView<TextInputLayout>(R.id.text_input_layout)
  val errorMessageView by bindView<ErrorMessageView>(R.id.error_message_view)

  private var errors: ValidationErrors = ValidationErrors()

  override fun onReady(savedInstanceState: Bundle?) {
    val account = this.requireAccount()
    this.setToolbarTitle("修改昵称")
    this.submitButton.background.setColorFilter(ColorUtils.themePrimaryColor(this), PorterDuff.Mode.SRC_OVER)
    this.changeNameEditText.setText(account.getDisplayName())
    this.setStatusBarColor(ContextCompat.getColor(this, R.color.white))

    this.submitButton.setOnClickListener {
      this.submitName()
    }

    // The keyboard follows the field's focus, so the clearFocus calls in showNameError also hide
    // it.
    this.changeNameEditText.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
      if (!hasFocus) {
        this.hideKeyboard()
      } else {
        KeyboardUtils.showKeyboard(view as TextInputEditText)
      }
    }
  }

  private fun validateName(): Boolean {
    errors.clear()
    if (changeNameEditText.text.isNullOrBlank()) {
      errors.add("names", "不能为空", "姓名不能为空")
    }
    // Returns true only when the blank check added nothing; errors is cleared first so an earlier
    // failure does not linger.
    return !errors.isNotEmpty()
  }

  private fun showNameError() {
    errorMessageView.visibility = View.VISIBLE
    errorMessageView.showErrors(errors.fullMessage(listOf("names")))
    if (errors.hasError("names")) {
      // Focus goes to the field and is then cleared below, which runs this listener's
      // hide-keyboard branch and leaves the error text visible.
      changeNameEditText.requestFocus()
      inputLayout.error = errors.errors["names"]?.first().toString()
      inputLayout.editText!!.clearFocus()
      inputLayout.clearFocus()
    }
  }

  fun submitName() {
    // Hides any earlier error before validating, so only current messages show.
    errorMessageView.visibility = View.GONE
    if (!validateName()) return showNameError()

    showProgress("正在保存")
    val req = ProfileUpdateRequest()
    req.prepare()
    req.setNickname(changeNameEditText.text.toString())
    // Results are observed on the main thread; on success finishSave dismisses the progress
    // dialog, and failures go to showError.
    request(req)
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(Consumer<UserProfile> { account ->
        finishSave(account)
      }, Consumer<Throwable> { e ->
        showError(e)
      })
  }

  private fun finishSave(account: UserProfile) {
    this.dismissDialog()

    val session = this.session
    // The session takes the returned profile, with the saved nickname, before the activity closes.
    session.switchAccount(account)
    runOnUiThread {
      this.onBackPressed()
    }
  }
}

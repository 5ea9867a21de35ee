/*
 * submit checks only that both fields are non-empty and leaves matching to the server. It builds
 * the request from the intent's token and keeps the button disabled until the request ends. On
 * success it waits for the message dialog to be confirmed, then either signs out or closes. An
 * invalid-request error is shown on the field it names.
 */
package com.ll100.leaf.ui.common.account

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import app.annotation.VersionTag
import com.ll100.bang_english.R
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.client.ClientRequestInvalidException
import com.ll100.leaf.client.ResetPasswordRequest
import com.ll100.leaf.model.ExamToken
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.newTask

/**
 * Last step of password recovery: the "resetPassword" extra carries the token the SMS step
 * returned, and the new password is sent with it. The server then ends every session of the
 * account, so a signed-in user (coming from UserPasswordActivity) is signed out to SessionActivity;
 * otherwise the screen closes back to sign-in.
 */
@VersionTag(R.layout.activity_reset_password)
class ResetPasswordActivity : BaseActivity() {
  val passwordEditText: EditText by bindView(R.id.reset_password_edittext)
  val passwordConfirmationEditText: EditText by bindView(R.id.reset_password_confirmation_edittext)
  val submitButton: Button by bindView(R.id.reset_password_submit_button)

  override fun onReady(savedInstanceState: Bundle?) {
    this.setToolbarTitle("重置密码")
    submitButton.setOnClickListener { submit() }
  }

  private fun submit() {
    val password = passwordEditText.text.toString()
    val confirmation = passwordConfirmationEditText.text.toString()
    if (password.isEmpty()) {
      passwordEditText.requestFocus()
      passwordEditText.error = "请输入新密码"
      return
    }
    if (confirmation.isEmpty()) {
      passwordConfirmationEditText.requestFocus()
      passwordConfirmationEditText.error = "请再次输入新密码"
      return
    }

    // A plain as cast, so a missing extra or one of another type throws here.
    val resetPassword = intent.getSerializableExtra("resetPassword") as ExamToken
    val resetRequest = ResetPasswordRequest()
    resetRequest.prepare()
    resetRequest.withToken(resetPassword)
    resetRequest.setPassword(password)
    resetRequest.withPasswordConfirmation(confirmation)

    showProgress("正在保存新密码...")
    submitButton.isEnabled = false
    // doFinally runs on success, error or disposal, so the button is re-enabled in every case.
    disposables.add(request(resetRequest).observeOn(AndroidSchedulers.mainThread()).doFinally {
      submitButton.isEnabled = true
    }.subscribe({
      showMessageDialog("密码已重置, 请使用新密码登录").subscribe {
        // A stored account marks the signed-in path, and this check runs only once the user
        // confirms the dialog.
        if (session.accountPref.get() != null) {
          // The token is already revoked by the server, so the account is dropped here without
          // a revoke request.
          session.logout()
          userProfile.clearToken()
          // CLEAR_TASK together with NEW_TASK removes every screen of the task, so back cannot
          // return to screens of the signed-out account.
          startActivity(intentFor<SessionActivity>().newTask().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK))
          finish()
        } else {
          finish()
        }
      }
    }, { e ->
      if (e is ClientRequestInvalidException) {
        dismissDialog()
        showFieldErrors(e)
      } else {
        showError(e)
      }
    }))
  }

  private fun showFieldErrors(e: ClientRequestInvalidException) {
    val errors = e.errors
    // Only the first matching field shows its error, password before confirmation. For example,
    // errors on both fields put only the password message on screen. Errors on any other key
    // become one joined message.
    when {
      errors.hasError("password") -> {
        passwordEditText.requestFocus()
        passwordEditText.error = errors.errors["password"]?.first()
      }
      errors.hasError("password_confirmation") -> {
        passwordConfirmationEditText.requestFocus()
        passwordConfirmationEditText.error = errors.errors["password_confirmation"]?.first()
      }
      else -> showMessage(errors.errorMessages.joinToString("\n"))
    }
  }
}

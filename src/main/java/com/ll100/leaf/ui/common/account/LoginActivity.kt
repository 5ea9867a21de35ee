/*
 * Runs the security checks that follow a login and then leaves for the student or teacher main
 * screen. Two dialog flows share the same SMS logic: binding a phone number, and confirming an
 * account upgrade with a code sent to the stored phone. sendSmsCode stores the token that
 * bindPhone later reads. A captcha-required failure opens a captcha dialog; its answer is kept in
 * captchaKey and captchaCode and sent again by re-clicking the SMS button. Both flows end in
 * handleLoginSuccess, which tracks the login and navigates.
 */
package com.ll100.leaf.ui.common.account

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.ll100.bang_english.R
import com.ll100.leaf.account.UserProfile
import com.ll100.leaf.api.request.AccountRequest
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.client.AccountUpgradeRequest
import com.ll100.leaf.client.BindPhoneRequest
import com.ll100.leaf.client.ClientCaptchaRequiredException
import com.ll100.leaf.client.ClientUnauthorizedException
import com.ll100.leaf.client.SmsConfirmationRequest
import com.ll100.leaf.model.AuthSession
import com.ll100.leaf.model.AuthToken
import com.ll100.leaf.model.PhoneRegistration
import com.ll100.leaf.ui.common.StudentMainActivity
import com.ll100.leaf.ui.common.TeacherMainActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Predicate
import org.jetbrains.anko.intentFor
import java.util.concurrent.TimeUnit

open class LoginActivity : BaseActivity() {
  /**
   * Sent with every SMS request. The key comes from the captcha-required response headers and is
   * cleared on each failed send; the code is what the user typed in the captcha dialog.
   */
  var captchaKey: String? = null
  var captchaCode: String? = null
  /**
   * Token from the latest successful SMS request. bindPhone reads it, so a code must have been
   * sent before the bind is confirmed.
   */
  lateinit var smsConfirmation: AuthToken
  lateinit var authSession: AuthSession
  /**
   * Not assigned in this class. It must be set before either dialog or the success handlers run,
   * and showSmsVerificationDialog also needs its phone to be non-null.
   */
  lateinit var account: UserProfile

  companion object {
    var requestCode = 101
  }

  /**
   * Shows a progress message, then sends the typed answer in an AccountUpgradeRequest. The
   * resulting session is used by confirmUpgrade.
   */
  fun verifyCode(answer: String): Observable<AuthSession> {
    showProgress("正在验证, 请稍后")
    val request = AccountUpgradeRequest()
    request.prepare()
    request.setSmsConfirmationAnswer(answer)
    return request(request)
  }

  open fun fetchAccount(): Observable<UserProfile> {
    val request = AccountRequest()
    request.initEndpoint()
    return request(request)
  }

  open fun showBindPhoneDialog() {
    // Not cancelable, so the back key does not close it and the user must pick one of the two
    // buttons.
    val builder = AlertDialog.Builder(this).setCancelable(false)
    val view: View = layoutInflater.inflate(R.layout.dialog_bind_phone, null)
    builder.setMessage("您的账户存在安全风险, 请先绑定手机号")
    builder.setView(view)
    val smsButton: Button = view.findViewById(R.id.user_phone_bind_sms_button)
    val phoneEditText: EditText = view.findViewById(R.id.bind_phone_edit_text)
    smsButton.setOnClickListener {
      // A blank phone number stops here with a toast, so no request is sent for an empty number.
      if (phoneEditText.text.isNullOrBlank()) {
        Toast.makeText(this, "请先输入手机号", Toast.LENGTH_SHORT).show()
        return@setOnClickListener
      }
      sendSmsCode(smsButton, phoneEditText.text.toString(), "binding")
    }
    builder.setNegativeButton("取消") { _, _ ->
      dismissDialog()
    }
    builder.setPositiveButton("确认") { _, _ ->
      val editext: EditText = view.findViewById(R.id.bind_edit_text)
      // bindPhone returns true only when the code field was blank; in that case dismissDialog is
      // skipped.
      if (!bindPhone(editext, phoneEditText.text.toString())) {
        dismissDialog()
      }
    }
    showAlertDialog(builder)
  }

  fun showSmsVerificationDialog() {
    val builder = AlertDialog.Builder(this)
    val view: View = layoutInflater.inflate(R.layout.dialog_sms_verification, null)
    builder.setMessage("您的账户存在安全风险, 我们需要验证您的手机号码以确保您的账户安全")
    builder.setView(view)
    val smsButton = view.findViewById<Button>(R.id.user_forget_password_sms_button)
    smsButton.setOnClickListener {
      sendSmsCode(smsButton, account.phone!!, "upgrade")
    }
    // The first code is requested as soon as the dialog is built, without waiting for a tap; the
    // button's listener serves later resends.
    runOnUiThread(Runnable {
      sendSmsCode(smsButton, account.phone!!, "upgrade")
    })
    builder.setNegativeButton("取消") { _, _ ->
      dismissDialog()
    }
    builder.setPositiveButton("确认") { _, _ ->
      val editext: EditText = view.findViewById(R.id.captcha_edit_text)
      // The result of confirmUpgrade is not checked, so dismissDialog runs even when the code
      // field was blank.
      confirmUpgrade(editext)
      dismissDialog()
    }
    showAlertDialog(builder)
  }

  fun sendSmsCode(smsButton: Button, phone: String, type: String) {
    // The button stays disabled until the countdown ends or the request fails.
    disableSmsButton(smsButton)
    requestSmsCode(phone, type).observeOn(AndroidSchedulers.mainThread()).subscribe({ authToken ->
      smsConfirmation = authToken
      startCountdown(smsButton)
    }, { err ->
      captchaKey = null
      resetSmsButton(smsButton)
      if (!handleRequestError(err, smsButton)) {
        showExceptionAndLogout(err)
      }
    })
  }

  private fun disableSmsButton(smsButton: Button) {
    smsButton.isEnabled = false
    smsButton.text = "发送中..."
  }

  private fun resetSmsButton(smsButton: Button) {
    smsButton.isEnabled = true
    smsButton.text = "获取验证码"
  }

  // Shows the remaining seconds on the button once a second and re-enables it when the count ends
  private fun startCountdown(smsButton: Button) {
    // interval emits 0, 1, 2 and so on, one second apart. takeUntil passes each tick and completes
    // after the first tick above 60, then doOnTerminate restores the button. Tick 0 arrives after
    // one second and shows 60; tick 10 shows 50.
    Observable.interval(1, TimeUnit.SECONDS).takeUntil(Predicate<Long> { second -> second > 60 }).observeOn(AndroidSchedulers.mainThread()).doOnTerminate {
      resetSmsButton(smsButton)
    }.subscribe({
      smsButton.text = "重新发送(${60 - it})"
    }, {
    })
  }

  fun requestSmsCode(phone: String, type: String): Observable<AuthToken> {
    val request = SmsConfirmationRequest()
    request.initEndpoint()
    // Both values stay null until a captcha has been requested, and they are passed as they are.
    request.withCaptcha(captchaKey, captchaCode)
    request.setPhone(phone)
    request.withType(type)
    return request(request)
  }

  /**
   * Returns true without sending when the code field is blank. Returns false once the bind request
   * has started, whatever its outcome.
   */
  fun bindPhone(editText: EditText, phone: String): Boolean {
    if (editText.text.isNullOrBlank()) {
      Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show()
      return true
    }
    val phoneRegistration = PhoneRegistration()
    phoneRegistration.token = smsConfirmation.token
    val request = BindPhoneRequest()
    request.initEndpoint()
    request.registration(phoneRegistration)
    request.setSmsConfirmationAnswer(editText.text.toString())
    request(request).observeOn(AndroidSchedulers.mainThread()).subscribe({
      dismissDialog()
      // On success the new phone is written into the cached account and saved to
      // session.accountPref before navigating.
      this.account.phone = phone
      session.accountPref.set(this.account)
      handleLoginSuccess(this.account)
    }, { err ->
      showExceptionAndLogout(err)
    })
    return false
  }

  /**
   * Returns true when the error is handled here: a captcha requirement opens the captcha dialog
   * and an unauthorized error logs out. Any other error returns false and is left to the caller.
   */
  fun handleRequestError(e: Throwable, smsButton: Button): Boolean {
    return when (e) {
      is ClientCaptchaRequiredException -> {
        showCaptchaDialog(e.headers(), smsButton)
        true
      }
      is ClientUnauthorizedException -> {
        showExceptionAndLogout(e)
        true
      }
      else -> false
    }
  }

  /**
   * A main screen is started only when preferences.enabled is false: the student screen for
   * students and the teacher screen for everyone else. This activity finishes in both cases.
   */
  fun navigateAfterLogin(account: UserProfile) {
    if (account.isStudent) {
      if (!preferences.enabled) {
        val intent = intentFor<StudentMainActivity>()
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
      }
      finish()
    } else {
      if (!preferences.enabled) {
        val intent = intentFor<TeacherMainActivity>()
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
      }
      finish()
    }
  }

  fun handleLoginSuccess(account: UserProfile) {
    dismissDialog()
    mixpanelTracker.track("用户登陆", account)
    navigateAfterLogin(account)
  }

  /**
   * Same return contract as bindPhone: true for a blank field, false once the upgrade request is
   * sent.
   */
  fun confirmUpgrade(editText: EditText): Boolean {
    if (editText.text.isNullOrBlank()) {
      Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show()
      return true
    }
    verifyCode(editText.text.toString()).observeOn(AndroidSchedulers.mainThread()).subscribe({ data ->
      data.requireUpgrade = false
      this.authSession = data
      this.userProfile.updateToken(this.authSession)
      handleLoginSuccess(this.account)
    }, { err ->
      showExceptionAndLogout(err)
    })
    return false
  }

  fun showCaptchaDialog(headers: Map<String, String>, smsButton: Button) {
    // If a header is missing, its value here is null.
    captchaKey = headers.get("captcha-key")
    var captchaImageUrl = headers.get("captcha-image-url")

    val builder = AlertDialog.Builder(this).setCancelable(false)
    val dialogView: View = layoutInflater.inflate(R.layout.dialog_captcha, null)
    builder.setTitle("填写验证码")
    builder.setView(dialogView)
    builder.setNegativeButton("取消") { _, _ ->
      dismissDialog()
    }
    builder.setPositiveButton("确认") { _, _ ->
      val editext: EditText = dialogView.findViewById(R.id.captcha_edit_text)
      captchaCode = editext.text.toString()
      dismissDialog()
      // Re-clicking runs the SMS button's own listener again, which sends a new SMS request that
      // now carries captchaKey and captchaCode.
      smsButton.callOnClick()
    }
    val view: ImageView = dialogView.findViewById(R.id.captcha_imagecodes_image)
    // Glide.with rejects an activity that is already destroyed, so the image is loaded only while
    // the activity is alive.
    if (!isFinishingOrDestroyed()) {
      Glide.with(this).load(captchaImageUrl).into(view)
    }
    showAlertDialog(builder)
  }

}

/*
 * Three fields hold the state: captchaKey and captchaCode keep a pending captcha answer, and
 * smsConfirmation keeps the token from a successful SMS request. sendSmsCode disables its button
 * until a reply arrives. On success it stores the token and starts a countdown. On failure it
 * re-enables the button and shows the captcha dialog or the field errors. submit needs that token
 * and a typed code, then chains the bind request with a fresh account fetch and stores the result
 * before closing.
 */
package com.ll100.leaf.ui.common.account

import android.app.AlertDialog
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import app.annotation.VersionTag
import com.bumptech.glide.Glide
import com.ll100.bang_english.R
import com.ll100.leaf.account.UserProfile
import com.ll100.leaf.api.request.AccountRequest
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.BindPhoneRequest
import com.ll100.leaf.client.ClientCaptchaRequiredException
import com.ll100.leaf.client.ClientRequestInvalidException
import com.ll100.leaf.client.SmsConfirmationRequest
import com.ll100.leaf.model.AuthToken
import com.ll100.leaf.model.PhoneRegistration
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import java.util.concurrent.TimeUnit

/**
 * Binds a phone to the signed-in account (profile screen): an SMS of type "binding" goes to the
 * phone entered, then BindPhoneRequest sends its token with the code received, and the account is
 * fetched again and stored. A 412 on the SMS request asks for the captcha image first.
 */
@VersionTag(R.layout.activity_bind_phone)
class BindPhoneActivity : AccountActivity() {
  val currentPhoneTextView: TextView by bindView(R.id.bind_phone_current_textview)
  val phoneEditText: EditText by bindView(R.id.bind_phone_phone_edittext)
  val smsButton: Button by bindView(R.id.bind_phone_sms_button)
  val smsEditText: EditText by bindView(R.id.bind_phone_sms_edittext)
  val submitButton: Button by bindView(R.id.bind_phone_submit_button)

  /**
   * Set by showCaptchaDialog from the 412 headers, then cleared once it has gone with one SMS
   * request.
   */
  private var captchaKey: String? = null
  private var captchaCode: String? = null
  /**
   * Null until an SMS request succeeds, and submit refuses to send while it is null. A later
   * successful send replaces it.
   */
  private var smsConfirmation: AuthToken? = null

  override fun onReady(savedInstanceState: Bundle?) {
    this.setToolbarTitle("绑定手机")
    val phone = requireAccount().phone
    currentPhoneTextView.text = if (phone == null) "当前未绑定手机号" else "当前手机号: $phone"
    smsButton.setOnClickListener { sendSmsCode() }
    submitButton.setOnClickListener { submit() }
  }

  private fun sendSmsCode() {
    val phone = phoneEditText.text.toString().trim()
    if (phone.isEmpty()) {
      phoneEditText.requestFocus()
      phoneEditText.error = "请输入手机号"
      return
    }
    // Disabled so a second tap cannot send another SMS while this one is pending.
    smsButton.isEnabled = false
    smsButton.text = "发送中..."

    val smsRequest = SmsConfirmationRequest()
    smsRequest.initEndpoint()
    smsRequest.withCaptcha(captchaKey, captchaCode)
    smsRequest.setPhone(phone)
    smsRequest.withType("binding")
    // A captcha answer is good for one request only.
    captchaKey = null
    disposables.add(request(smsRequest).observeOn(AndroidSchedulers.mainThread()).subscribe({ token ->
      smsConfirmation = token
      startCountdown()
    }, { e ->
      resetSmsButton()
      when (e) {
        is ClientCaptchaRequiredException -> showCaptchaDialog(e.headers())
        is ClientRequestInvalidException -> {
          phoneEditText.requestFocus()
          phoneEditText.error = e.errors.errorMessages.joinToString("\n")
        }
        else -> showError(e)
      }
    }))
  }

  private fun resetSmsButton() {
    smsButton.isEnabled = true
    smsButton.text = "获取验证码"
  }

  private fun startCountdown() {
    // interval emits 0, 1, 2 and so on. takeUntil passes 60 and then completes. The label
    // therefore runs from 60 down to 0, about one second apart, and only on completion does
    // resetSmsButton re-enable the button.
    disposables.add(Observable.interval(1, TimeUnit.SECONDS).takeUntil { second -> second >= 60 }
      .observeOn(AndroidSchedulers.mainThread())
      .doOnComplete { resetSmsButton() }
      .subscribe({ second -> smsButton.text = "重新发送(${60 - second})" }, { }))
  }

  private fun showCaptchaDialog(headers: Map<String, String>) {
    // The key is kept for the next sendSmsCode; the image URL is only displayed.
    captchaKey = headers["captcha-key"]
    val builder = AlertDialog.Builder(this).setCancelable(false)
    val dialogView = layoutInflater.inflate(R.layout.dialog_captcha, null)
    builder.setTitle("填写验证码")
    builder.setView(dialogView)
    builder.setNegativeButton("取消") { _, _ -> dismissDialog() }
    // The typed code is read only on confirm. Re-clicking the SMS button goes through its
    // listener, so the phone check runs again before the request is sent.
    builder.setPositiveButton("确认") { _, _ ->
      captchaCode = dialogView.findViewById<EditText>(R.id.captcha_edit_text).text.toString()
      dismissDialog()
      // Sends the SMS request again, now with the captcha.
      smsButton.callOnClick()
    }
    // Glide is not started for a finishing screen, but the dialog is still shown without the
    // image.
    if (!isFinishingOrDestroyed()) {
      Glide.with(this).load(headers["captcha-image-url"]).into(dialogView.findViewById<ImageView>(R.id.captcha_imagecodes_image))
    }
    showAlertDialog(builder)
  }

  private fun submit() {
    val answer = smsEditText.text.toString().trim()
    // Copied into a local so the null check smart-casts it to a non-null token.
    val token = smsConfirmation
    if (token == null) {
      showMessage("请先获取验证码")
      return
    }
    if (answer.isEmpty()) {
      smsEditText.requestFocus()
      smsEditText.error = "请输入验证码"
      return
    }

    val registration = PhoneRegistration()
    registration.token = token.token
    val bindRequest = BindPhoneRequest()
    bindRequest.initEndpoint()
    bindRequest.registration(registration)
    bindRequest.setSmsConfirmationAnswer(answer)

    showProgress("正在绑定手机号...")
    // flatMap sends the account request only after the bind succeeds, and an error from either
    // request reaches the same error handler.
    disposables.add(request(bindRequest).flatMap {
      val accountRequest = AccountRequest()
      accountRequest.initEndpoint()
      request(accountRequest)
    }.observeOn(AndroidSchedulers.mainThread()).subscribe({ account: UserProfile ->
      dismissDialog()
      // Stored before finishing, so screens that read accountPref see the new phone;
      // SettingActivity's unbind row reads it in onResume.
      session.switchAccount(account)
      showMessageAndFinish("手机号已绑定")
    }, { e ->
      dismissDialog()
      // Validation messages from the server are joined one per line into a single message.
      if (e is ClientRequestInvalidException) {
        showMessage(e.errors.errorMessages.joinToString("\n"))
      } else {
        showError(e)
      }
    }))
  }
}

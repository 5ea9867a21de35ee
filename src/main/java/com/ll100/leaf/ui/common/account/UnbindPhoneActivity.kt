/*
 * Lets a signed-in user unbind their phone number by requesting an SMS code and then submitting
 * it. Sending a code first fetches a PhoneVerification once and caches it in user. It then sends
 * the SMS request with any captcha key and answer. A captcha-required error opens a dialog whose
 * confirm button clicks the send button again to retry. Submitting checks the input, patches the
 * unbind with the code, reloads the profile, switches the session to it and goes back, and local
 * or server validation errors appear in errorMessageView and under the SMS field.
 */
package com.ll100.leaf.ui.common.account

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.annotation.VersionTag
import com.bumptech.glide.Glide
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.ll100.bang_english.R
import com.ll100.leaf.account.UserProfile
import com.ll100.leaf.api.request.AccountRequest
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.ClientCaptchaRequiredException
import com.ll100.leaf.client.ClientRequestInvalidException
import com.ll100.leaf.client.ClientUnauthorizedException
import com.ll100.leaf.client.SmsSentRequest
import com.ll100.leaf.client.UnbindPhonePatchRequest
import com.ll100.leaf.client.UnbindPhoneRequest
import com.ll100.leaf.model.PhoneVerification
import com.ll100.leaf.model.ValidationErrors
import com.ll100.leaf.ui.common.testable.ErrorMessageView
import com.ll100.leaf.utils.ColorUtils
import com.ll100.leaf.utils.KeyboardUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import java.util.concurrent.TimeUnit
import kotterknife.bindView

@VersionTag(R.layout.activity_user_unbind_phone)
class UnbindPhoneActivity: AccountActivity(), View.OnFocusChangeListener {
  /**
   * Taken from the captcha-required error headers and cleared on every send failure; together with
   * captchaCode, the typed answer, it is passed into the next SMS request.
   */
  private var captchaKey: String? = null
  private var captchaCode: String? = null
  /**
   * Cached result of UnbindPhoneRequest; newSmsRequest needs its smsConfirmation, and while it is
   * null validateInput fails.
   */
  private var user: PhoneVerification? = null

  val changePhoneCurrentTextView by bindView<TextView>(R.id.user_change_phone_current_textview)
  val changePhoneSMSButton by bindView<TextView>(R.id.user_change_phone_sms_button)
  val changePhoneSMSEditText by bindView<TextInputEditText>(R.id.user_change_phone_sms_edittext)
  val changePhoneSubmitButton by bindView<Button>(R.id.user_change_phone_submit_button)
  val smsLayout by bindView<TextInputLayout>(R.id.sms_input_layout)
  val errorMessageView by bindView<ErrorMessageView>(R.id.error_message_view)

  var errors: ValidationErrors = ValidationErrors()

  override fun onReady(savedInstanceState: Bundle?) {
    this.setToolbarTitle("解除绑定")
    val user = this.requireAccount()
    // Example: 13812345678 becomes 138****5678 (已绑定); replaceRange needs at least 7 characters,
    // and a null phone shows a prompt instead.
    this.changePhoneCurrentTextView.setText(user.phone?.let { it.replaceRange(3, 7, "****").toString() + " (已绑定)" } ?: "请输入手机号")

    this.changePhoneSubmitButton.background.setColorFilter(ColorUtils.themePrimaryColor(this), PorterDuff.Mode.SRC_OVER)
    this.setStatusBarColor(ContextCompat.getColor(this, R.color.white))

    this.changePhoneSMSButton.setOnClickListener {
      sendSmsCode()
    }

    this.changePhoneSubmitButton.setOnClickListener {
      this.errorMessageView.visibility = View.GONE
      submitUnbind()
    }

    this.changePhoneSMSEditText.onFocusChangeListener = this
  }

  // 每秒刷新倒计时，超过 60 秒后恢复发送按钮
  private fun startCountdown() {
    // interval emits 0, 1, 2 and so on, starting one second after subscription, so the first label
    // reads 重新发送(60); takeUntil completes once second passes 60, and completion re-enables the
    // button, which stays disabled meanwhile because only its text changes.
    Observable.interval(1, TimeUnit.SECONDS).takeUntil(Predicate<Long> { second ->
      second > 60
    }).observeOn(AndroidSchedulers.mainThread()).doOnComplete(Action {
      enableSendButton()
    }).subscribe(Consumer<Long> { second ->
      changePhoneSMSButton.setText("重新发送(${60 - second!!})")
    }, Consumer<Throwable> { _ ->
    })
  }

  private fun newSmsRequest(): Observable<String> {
    val request = SmsSentRequest()
    request.initEndpoint()
    request.withCaptcha(captchaKey, captchaCode)
    // Relies on requestCaptchaIfNeed having set user earlier in the same chain; with user null
    // this throws.
    request.withSmsConfirmation(user!!.smsConfirmation!!)
    return request(request)
  }

  // 已取得 user 时不再重复请求
  private fun requestCaptchaIfNeed(): Observable<Any> {
    // Emits a dummy value so that the flatMap in sendSmsCode still goes on to the SMS request.
    if (this.user != null) return Observable.just(0)
    val unbind = UnbindPhoneRequest()
    unbind.prepare()
    // map stores the response as a side effect and emits Unit, which callers ignore.
    return request(unbind).map<Any>(Function<PhoneVerification, Unit> { response ->
      user = response
    })
  }

  private fun disableSendButton() {
    changePhoneSMSButton.isEnabled = false
    changePhoneSMSButton.text = "发送中..."
  }

  private fun enableSendButton() {
    changePhoneSMSButton.isEnabled = true
    changePhoneSMSButton.text = "获取验证码"
  }

  private fun sendSmsCode() {
    disableSendButton()

    requestCaptchaIfNeed()
    .flatMap(Function<Any, Observable<String>> { newSmsRequest() })
    .observeOn(AndroidSchedulers.mainThread())
    .subscribe(Consumer<String> { result ->
      startCountdown()
    }, Consumer<Throwable> { e ->
      captchaKey = null
      // captchaKey is cleared before handleCaptchaError runs, because showCaptchaDialog sets a
      // fresh key and clearing afterwards would wipe it.
      enableSendButton()
      // true means the error was handled, by a captcha dialog or by showError for an unauthorized
      // error, so the generic error is not shown twice.
      if (!handleCaptchaError(e)) showError(e)
    })
  }

  private fun validateInput(): Boolean {
    errors.clear()
    if (changePhoneSMSEditText.text.isNullOrBlank()) {
      errors.add("sms_confirmation_answer", "不能为空", "验证码不能为空")
    }
    if (user == null) {
      errors.add("sms_confirmation_answer", "请获取验证码", "请获取验证码")
    }
    // Both checks write to the same field key, so either failure shows under smsLayout; returns
    // true only when no error was added.
    return !errors.isNotEmpty()
  }

  private fun submitUnbind() {
    // Holds the typed SMS code, sent below as the confirmation answer.
    val newPhone = changePhoneSMSEditText.text.toString()

    errors.clear()
    if (!validateInput()) return showErrors()
    showProgress("正在更新手机号码...")

    val req = UnbindPhonePatchRequest()
    req.prepare()
    req.setSmsConfirmationAnswer(newPhone)
    // After the patch succeeds the profile is fetched again, so the session gets the account as
    // the server now holds it; doFinally dismisses the progress dialog after both success and
    // failure.
    request(req).flatMap(Function<PhoneVerification, Observable<UserProfile>> { response ->
      val accountRequest = AccountRequest()
      accountRequest.initEndpoint()
      request(accountRequest)
    }).observeOn(AndroidSchedulers.mainThread()).doFinally(Action {
      this.dismissDialog()
    })
    .subscribe(Consumer<UserProfile> { account ->
      val session = this.session
      session.switchAccount(account)
      this.onBackPressed()
    }, Consumer<Throwable> { e ->
      when(e) {
        is ClientRequestInvalidException -> {
          // Server validation errors replace the local ones and show under the same field keys.
          this.errors = e.errors
          this.showErrors()
        }
        else -> showError(e)
      }
    })
  }

  fun showErrors() {
    errorMessageView.visibility = View.VISIBLE
    // Each mapped layout has its error reset first, so a stale message goes away once that field
    // is valid.
    val fieldsMap = mapOf<String, TextInputLayout>("sms_confirmation_answer" to smsLayout)
    errorMessageView.showErrors(errors.fullMessage(fieldsMap.keys.toList()))
    for ((field, view) in fieldsMap) {
      view.error = null
      if (errors.hasError(field)) {
        view.error = errors.errors[field]?.first().toString()
        view.clearFocus()
      }
    }
  }


  private fun handleCaptchaError(e: Throwable): Boolean {
    if (e is ClientCaptchaRequiredException) {
      showCaptchaDialog(e.headers())
      return true
    } else if (e is ClientUnauthorizedException) {
      showError(e)
      return true
    }
    return false
  }

  private fun showCaptchaDialog(responseJson: Map<String, String>) {
    // A missing header leaves the key or the image URL null.
    this.captchaKey = responseJson["captcha-key"]
    val imageUrl = responseJson["captcha-image-url"]

    enableSendButton()

    val dialogBuilder = AlertDialog.Builder(this)
    val dialogView = layoutInflater.inflate(R.layout.dialog_captcha, null)
    dialogBuilder.setTitle("填写验证码")
    dialogBuilder.setView(dialogView)
    dialogBuilder.setNegativeButton("取消", DialogInterface.OnClickListener { dialogInterface, i ->
      dismissDialog()
    })
    dialogBuilder.setPositiveButton("确认", DialogInterface.OnClickListener { dialogInterface, i ->
      val captchaEditText = dialogView.findViewById(R.id.captcha_edit_text) as EditText
      this.captchaCode = captchaEditText.text.toString()
      dismissDialog()

      // Runs sendSmsCode again with the new captchaKey and captchaCode; if user is already cached,
      // only the SMS request is repeated.
      this.changePhoneSMSButton.callOnClick()
    })

    val imageView = dialogView.findViewById(R.id.captcha_imagecodes_image) as ImageView
    // Glide rejects an activity that is already destroyed, so the image load is skipped then.
    if (!isFinishingOrDestroyed())
      Glide.with(this@UnbindPhoneActivity).load(imageUrl).into(imageView)

    showAlertDialog(dialogBuilder)
  }

  /**
   * Registered only on the SMS field in onReady, so the cast to TextInputEditText holds.
   */
  override fun onFocusChange(v: View, hasFocus: Boolean) {
    if (!hasFocus) {
      hideKeyboard()
    } else {
      KeyboardUtils.showKeyboard(v as TextInputEditText)
    }
  }
}

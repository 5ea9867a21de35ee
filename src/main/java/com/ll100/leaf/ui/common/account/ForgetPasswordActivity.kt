/*
 * Runs the forgotten-password flow: the user enters a phone number, requests an SMS code, then
 * submits that code to get a reset-password value, which is passed on to ResetPasswordActivity.
 * Requesting a code first looks up the account for the phone (skipped when the phone is unchanged)
 * and then sends the SMS. The account must be set before either sending a code or submitting the
 * reset. When the server demands a captcha, a dialog collects it and clicks the SMS button again,
 * so the request is retried with captchaKey and captchaCode attached. Local validation and server
 * field errors share the errors object, and only the first one is shown.
 */
package com.ll100.leaf.ui.common.account

import android.app.AlertDialog
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import app.annotation.VersionTag
import com.bumptech.glide.Glide
import com.ll100.bang_english.R
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.client.ClientCaptchaRequiredException
import com.ll100.leaf.client.ClientRequestInvalidException
import com.ll100.leaf.client.ClientUnauthorizedException
import com.ll100.leaf.client.ForgetPasswordRequest
import com.ll100.leaf.client.ForgetPasswordTokenRequest
import com.ll100.leaf.client.SmsSentRequest
import com.ll100.leaf.model.UserVerification
import com.ll100.leaf.model.ValidationErrors
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Predicate
import kotterknife.bindView
import org.jetbrains.anko.intentFor
import java.util.concurrent.TimeUnit

@VersionTag(R.layout.activity_forget_password)
open class ForgetPasswordActivity : BaseActivity() {
	val phoneEditText: EditText by bindView(R.id.user_forget_password_phone)
	val resetPasswordSmsButton: Button by bindView(R.id.user_forget_password_sms_button)
	val resetPasswordSmsEditText: EditText by bindView(R.id.user_forget_password_sms_edittext)
	val resetPasswordSubmitButton: Button by bindView(R.id.user_forget_password_submit_button)

	/**
	 * The captcha pair is sent with the next SMS request. Both stay null until the server asks for
	 * a captcha, and the key is cleared whenever an SMS request fails.
	 */
	private var captchaKey: String? = null
	private var captchaCode: String? = null

	/**
	 * The account comes from the phone lookup. It supplies the token for the reset submission and
	 * the SMS confirmation used when sending a code.
	 */
	var account: UserVerification? = null
	lateinit var phone: String
	/**
	 * Holds either local validation errors or errors returned by the server, keyed by field name.
	 */
	var errors: ValidationErrors = ValidationErrors()

	override fun onReady(savedInstanceState: Bundle?) {
		this.setToolbarTitle("忘记密码")
		resetPasswordSmsButton.setOnClickListener { requestSmsCode() }
		resetPasswordSubmitButton.setOnClickListener { submitPasswordReset() }
	}

	private fun showCaptchaDialog(map: Map<String, String?>) {
		// The key arrives in the error's headers and is kept so the retried request can pair it
		// with the code the user types.
		this.captchaKey = map["captcha-key"]
		val imageUrl = map["captcha-image-url"]

		enableSendSmsButton()
		val builder = AlertDialog.Builder(this)
		val verifyView = layoutInflater.inflate(R.layout.dialog_captcha, null)
		builder.setTitle("填写验证码")
		builder.setView(verifyView)
		builder.setNegativeButton("取消") { dialog, which -> dismissDialog() }
		builder.setPositiveButton("确认") { dialog, which ->
			val editText = verifyView.findViewById<EditText>(R.id.captcha_edit_text)
			setCaptchaCode(editText.text.toString())
			dismissDialog()
			resetPasswordSmsButton.callOnClick()
		}

		val imageView = verifyView.findViewById<ImageView>(R.id.captcha_imagecodes_image)
		// Skips the image load when the activity is going away, since Glide cannot start a load
		// for a destroyed activity.
		if (!isFinishingOrDestroyed()) {
			Glide.with(this@ForgetPasswordActivity).load(imageUrl).into(imageView)
		}

		this.showAlertDialog(builder)
	}

	fun setCaptchaCode(captchaCode: String?) {
		this.captchaCode = captchaCode
	}

	fun setCaptchaKey(captchaKey: String?) {
		this.captchaKey = captchaKey
	}

	fun disableSendSmsButton() {
		resetPasswordSmsButton.isEnabled = false
		resetPasswordSmsButton.text = "发送中..."
	}

	fun enableSendSmsButton() {
		resetPasswordSmsButton.isEnabled = true
		resetPasswordSmsButton.text = "获取验证码"
	}

	fun showFirstError() {
		// Phone errors take precedence over SMS-answer errors, and only the first message for the
		// chosen field is shown.
		if (errors.hasError("unconfirmed_phone")) {
			phoneEditText.requestFocus()
			phoneEditText.error = errors.errors.get("unconfirmed_phone")?.first().toString()
		} else if (errors.hasError("sms_confirmation_answer")) {
			resetPasswordSmsEditText.requestFocus()
			resetPasswordSmsEditText.error = errors.errors.get("sms_confirmation_answer")?.first().toString()
		}
	}

	/**
	 * Returns true when the error was handled here (captcha dialog, unauthorized message or field
	 * errors), so the caller shows a generic error only for the rest.
	 */
	private fun handleError2(it: Throwable): Boolean {
		if (it is ClientCaptchaRequiredException) {
			showCaptchaDialog(it.headers())
			return true
		} else if (it is ClientUnauthorizedException) {
			showError(it)
			return true
		} else if (it is ClientRequestInvalidException) {
			errors = it.errors
			showFirstError()
			return true
		} else {
			return false
		}
	}

	private fun submitPasswordReset() {
		// The account exists only after a successful lookup during an SMS request, so submitting
		// before requesting a code is refused.
		if (account == null) {
			showMessage("请输入正确信息!")
			return
		}

		if (!validateInputs()) {
			showFirstError()
			return
		}

		showProgress("正在请求修改密码...")
		resetPasswordSubmitButton.isEnabled = false

		val req = ForgetPasswordTokenRequest()
		req.prepare()
		req.withToken(account!!)
		req.setSmsConfirmationAnswer(resetPasswordSmsEditText.text.toString())

		request(req).observeOn(AndroidSchedulers.mainThread())
			.doFinally {
				resetPasswordSubmitButton.isEnabled = true
			}.subscribe({
				dismissDialog()
				startActivity(intentFor<ResetPasswordActivity>("resetPassword" to it.resetPassword))
				this.finish()
			}, {
				dismissDialog()
				if (it is ClientRequestInvalidException) {
					errors = it.errors
					showFirstError()
				} else {
					showError(it)
				}
			})
	}

	private fun requestSmsCode() {
		// The button is disabled up front to block repeated taps. The early return and the error
		// path re-enable it, while success leaves it disabled for the countdown.
		disableSendSmsButton()
		errors.clear()

		if (phoneEditText.text.isNullOrBlank()) {
			errors.add("unconfirmed_phone", "不能为空字符", "手机号不能为空字符")
		}

		if (errors.isNotEmpty()) {
			showFirstError()
			enableSendSmsButton()
			return
		}

		this.updatePhoneIfChanged()
			.flatMap { sendSmsCode() }
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe({ startResendCountdown() }) {
				// The key is cleared before handleError2 runs, so a captcha demand stores the
				// fresh key from the new dialog and any other failure retries without a stale key.
				setCaptchaKey(null)
				enableSendSmsButton()
				if (!handleError2(it)) {
					showError(it)
				}
			}

	}

	// Looks up the account again only when the entered phone differs from the known one
	private fun updatePhoneIfChanged(): Observable<Unit> {
		this.phone = phoneEditText.text.toString()
		if (this.account?.unconfirmedPhone == this.phone) {
			return Observable.just(Unit)
		}

		val req = ForgetPasswordRequest()
		req.prepare()
		req.setUnconfirmedPhone(this.phone)

		return request(req)
			.map { account = it }
	}

	private fun sendSmsCode(): Observable<String> {
		val req = SmsSentRequest()
		req.initEndpoint()
		req.withCaptcha(this.captchaKey, this.captchaCode)
		// The account is non-null here because this runs only after updatePhoneIfChanged has
		// emitted in the flatMap chain.
		req.withSmsConfirmation(this.account!!.smsConfirmation!!)
		return request(req)
	}

	private fun validateInputs(): Boolean {
		errors.clear()

		if (phoneEditText.text.isNullOrBlank()) {
			errors.add("unconfirmed_phone", "不能为空字符", "手机号不能为空字符")
		}

		if (resetPasswordSmsEditText.text.isNullOrBlank()) {
			errors.add("sms_confirmation_answer", "不能为空字符", "验证码不能为空字符")
		}

		return !errors.isNotEmpty()
	}

	private fun startResendCountdown() {
		val Ignore = Consumer<Throwable> { }
		// The interval emits 0, 1, 2 and so on, one value per second, so the first tick shows
		// 重新发送(60). The takeUntil operator also delivers the matching value 61 before completing.
		// Termination then restores the enabled 获取验证码 button about 62 seconds after the send.
		val oneMinuteLater = Predicate<Long> { it > 60 }

		Observable.interval(1, TimeUnit.SECONDS)
			.takeUntil(oneMinuteLater)
			.observeOn(AndroidSchedulers.mainThread())
			.doOnTerminate { enableSendSmsButton() }
			.subscribe({ resetPasswordSmsButton.text = "重新发送(${60 - it})" }, Ignore)
	}
}

/*
 * submitLogin validates both fields, then chains the token request with the account fetch. The
 * token is handed to userProfile before the fetch starts. On the main thread the account is saved
 * with session.login, and the first matching branch of the when chooses the next step. A
 * captcha-required error opens the captcha dialog instead of the generic error.
 */
package com.ll100.leaf.ui.common.account

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.annotation.VersionTag
import com.ll100.bang_english.R
import com.ll100.leaf.client.AccessTokenRequest2
import com.ll100.leaf.client.ClientCaptchaRequiredException
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.jetbrains.anko.intentFor

/**
 * Sign-in screen, opened by the launcher when no account is stored and after a logout. A login
 * (username or phone) and password give a token; the account is then fetched and stored, and
 * LoginActivity's checks run: an SMS upgrade when the session asks for one, phone binding when the
 * account has no phone, otherwise the main screen of the account's role.
 */
@VersionTag(R.layout.activity_session)
class SessionActivity : LoginActivity() {
  val loginEditText: EditText by bindView(R.id.session_login_edittext)
  val passwordEditText: EditText by bindView(R.id.session_password_edittext)
  val loginButton: Button by bindView(R.id.session_login_button)
  val forgetPasswordTextView: TextView by bindView(R.id.session_forget_password)

  override fun onReady(savedInstanceState: Bundle?) {
    loginButton.setOnClickListener { submitLogin() }
    forgetPasswordTextView.setOnClickListener {
      startActivity(intentFor<ForgetPasswordActivity>())
    }
  }

  private fun submitLogin() {
    val login = loginEditText.text.toString().trim()
    // The password is not trimmed, so any spaces in it are sent as typed.
    val password = passwordEditText.text.toString()
    // Empty fields are refused here, before any request is sent.
    if (login.isEmpty()) {
      loginEditText.requestFocus()
      loginEditText.error = "请输入用户名或手机号"
      return
    }
    if (password.isEmpty()) {
      passwordEditText.requestFocus()
      passwordEditText.error = "请输入密码"
      return
    }

    hideKeyboard()
    showProgress("正在登录...")
    val tokenRequest = AccessTokenRequest2().initEndpoint().setLogin(login).setPassword(password)
    // A captcha asked for by an earlier 412 goes along once.
    captchaKey?.let {
      tokenRequest.setHeader("Captcha-Key", it)
      tokenRequest.setHeader("Captcha-Value", captchaCode ?: "")
    }
    // Cleared whatever the outcome, so the captcha headers go with this request only.
    captchaKey = null

    disposables.add(request(tokenRequest).flatMap { authSession ->
      this.authSession = authSession
      userProfile.updateToken(authSession)
      fetchAccount()
    }.observeOn(AndroidSchedulers.mainThread()).subscribe({ account ->
      dismissDialog()
      this.account = account
      session.login(account)
      // Order matters: the upgrade check comes before the missing phone. For example, with
      // requireUpgrade and phoneRequired both true, only the SMS dialog is shown.
      when {
        authSession.requireUpgrade -> showSmsVerificationDialog()
        account.phoneRequired -> showBindPhoneDialog()
        else -> handleLoginSuccess(account)
      }
    }, { e ->
      if (e is ClientCaptchaRequiredException) {
        dismissDialog()
        // Confirming the captcha clicks the login button again, which sends it.
        showCaptchaDialog(e.headers(), loginButton)
      } else {
        showError(e)
      }
    }))
  }
}

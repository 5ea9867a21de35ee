/*
 * super.onReady runs first, so the inherited views and listeners exist before the phone is filled
 * in and locked. Without a bound phone, the screen closes with a message instead.
 */
package com.ll100.leaf.ui.common.account

import android.os.Bundle

/**
 * Changing the password of the signed-in account: the recovery flow of ForgetPasswordActivity run
 * for the account's own phone, which the user cannot edit here. ResetPasswordActivity then takes
 * the new password.
 */
class UserPasswordActivity : ForgetPasswordActivity() {

  override fun onReady(savedInstanceState: Bundle?) {
    super.onReady(savedInstanceState)
    this.setToolbarTitle("修改密码")
    val phone = session.accountPref.get()?.phone
    if (phone == null) {
      showMessageAndFinish("请先绑定手机号, 再通过短信验证修改密码")
      return
    }
    phoneEditText.setText(phone)
    phoneEditText.isEnabled = false
  }
}

/*
 * Base class for screens that need a signed-in user. It applies a stored theme when the
 * orientation is locked. It also reads the account from the session and throws
 * AccountInvalidException when the account is missing or has the wrong role.
 */
package com.ll100.leaf.base

import android.content.Intent
import com.ll100.leaf.account.UserProfile
import com.ll100.leaf.client.AccountInvalidException

abstract class AccountActivity : BaseActivity() {
  override fun lockOrientation() {
    super.lockOrientation()
    // A null resource id leaves the activity's current theme untouched.
    themeSettings.getThemeResId()?.let {
      setTheme(it)
    }
  }

  fun requireAccount(): UserProfile {
    return session.accountPref.get() ?: throw AccountInvalidException("程序初始化失败, 请重新登录!")
  }

  /**
   * Both role checks call requireAccount first, so a missing account and a wrong role raise the
   * same exception.
   */
  fun requireStudent(): UserProfile {
    val account = requireAccount()
    if (account.isStudent) {
      return account
    }

    throw AccountInvalidException("程序初始化失败, 请重新登录!")
  }


  fun requireTeacher(): UserProfile {
    val account = requireAccount()
    if (account.isTeacher) {
      return account
    }

    throw AccountInvalidException("程序初始化失败, 请重新登录!")
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
  }
}

/*
 * Callbacks for login, logout and account switches.
 */
package com.ll100.leaf.base

import com.ll100.leaf.account.UserProfile

interface AccountListener {
  fun onLogout()
  fun onLogin(account: UserProfile)
  fun onAccountChanged(newAccount: UserProfile, oldAccount: UserProfile?)
}

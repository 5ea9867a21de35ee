/*
 * Holds the device registrar for callers that reach it through releaseService; the account hooks
 * do nothing, so login, logout and account changes leave the registrar untouched.
 */
package com.ll100.leaf.account2

import app.device.DeviceRegistrar
import com.ll100.leaf.account.UserProfile
import com.ll100.leaf.base.AccountListener

/**
 * Joins the device service (registration and release checks) to the account lifecycle. Push topic
 * subscription is a plain stand-in: no push service is part of this app, so nothing is subscribed.
 */
class SmallCoinAccountListener(val smallCoinClient: DeviceRegistrar) : AccountListener {
  fun releaseService(): DeviceRegistrar = smallCoinClient

  override fun onLogout() {}

  override fun onLogin(account: UserProfile) {}

  override fun onAccountChanged(newAccount: UserProfile, oldAccount: UserProfile?) {}
}

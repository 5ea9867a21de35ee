/*
 * Same shape as PhoneRegistration without the unconfirmed phone: account, token and optional SMS
 * confirmation.
 */
package com.ll100.leaf.model

class PhoneVerification : BaseModel() {
  lateinit var account: UserProfile
  var smsConfirmation: AuthToken? = null
  lateinit var token: String
}

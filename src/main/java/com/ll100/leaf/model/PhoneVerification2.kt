/*
 * Holds a token and an unconfirmed phone number, plus an AuthToken for SMS confirmation that may
 * be absent.
 */
package com.ll100.leaf.model

class PhoneVerification2 : BaseModel() {
  lateinit var token: String
  lateinit var unconfirmedPhone: String
  var smsConfirmation: AuthToken? = null
}

/*
 * Data holder for a registration result: account, optional SMS confirmation, token and the phone
 * not yet confirmed.
 */
package com.ll100.leaf.model

class PhoneRegistration : BaseModel() {
  lateinit var account: UserProfile
  var smsConfirmation: AuthToken? = null
  lateinit var token: String
  lateinit var unconfirmedPhone: String
}

/*
 * Holds a verification token, the phone awaiting confirmation, and optional SMS and password-reset
 * tokens.
 */
package com.ll100.leaf.model

class UserVerification : BaseModel() {
    lateinit var token: String
    lateinit var unconfirmedPhone: String

    // 短信确认
    var smsConfirmation: AuthToken? = null

    // 重置密码
    var resetPassword: ExamToken? = null
}

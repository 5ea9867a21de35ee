/*
 * Carries an exam token string, which stays null until it is set.
 */
package com.ll100.leaf.model

class ExamToken: BaseModel() {
  var token: String? = null
}

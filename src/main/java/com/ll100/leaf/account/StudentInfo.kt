/*
 * Minimal student model whose constructor copies its id argument into the inherited id.
 */
package com.ll100.leaf.account

import com.ll100.leaf.model.BaseModel

class StudentInfo(id: Long, var name: String) : BaseModel() {
  init {
    this.id = id
  }
}

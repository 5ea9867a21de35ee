/*
 * Holds a region's code and name, with its province's id and name.
 */
package com.ll100.leaf.account

import com.ll100.leaf.model.BaseModel

class RegionInfo: BaseModel() {

  lateinit var code: String
  lateinit var name: String
  lateinit var provinceName: String
  var provinceId = 0L
}

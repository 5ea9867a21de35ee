/*
 * Holds one membership purchase order and turns it into a flat map of analytics event properties,
 * merged with the properties of its school class when one is set.
 */
package com.ll100.leaf.model

import com.ll100.leaf.utils.update
import java.util.Date

class MemberOrder : BaseModel(), EventTrackable {
  lateinit var no: String
  lateinit var productName: String
  lateinit var totalPrice: String
  lateinit var statusText: String
  var createdAt: Date? = null
  var totalAmount: Int = 0
  var totalPoint: Int = 0
  var quantity: Int = 0
  var remark: String? = null
  var userName: String? = null
  var userPhone: String? = null
  var userAlipay: String? = null
  var status: String? = null
  var clazz: SchoolClass? = null

  override fun eventProps(): MutableMap<String, Any> {
    val json = hashMapOf<String, Any>(
      "订单编号" to no,
      "商品名称" to this.productName,
      "商品类型" to "会员商品",
      "购买数量" to this.quantity,
      "购买总价" to this.totalPrice
    )

    // A null class contributes an empty map, so the result then holds only the five order keys.
    val classProps = clazz?.eventProps() ?: HashMap<String, Any>()
    json.update(classProps)
    return json
  }
}

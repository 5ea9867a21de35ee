/*
 * Holds a district's code and name plus its province's id and name.
 */
package com.ll100.leaf.model

class District: BaseModel() {
    var provinceId: Long = 0
    lateinit var code: String
    lateinit var name: String
    lateinit var provinceName: String
}

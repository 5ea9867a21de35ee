/*
 * Describes a unit whose name is given at construction. Its type is lateinit, and its tags start
 * empty.
 */
package com.ll100.leaf.account

import com.ll100.leaf.model.BaseModel

class Unit2(var name: String) : BaseModel() {
    var tagList: MutableList<String> = mutableListOf()
    lateinit var type: String
}

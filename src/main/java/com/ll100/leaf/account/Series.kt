/*
 * Groups named Unit2 entries and unit tag strings into a series, and both lists start empty.
 */
package com.ll100.leaf.account

import com.ll100.leaf.model.BaseModel

class Series : BaseModel() {

    lateinit var name: String

    var units: MutableList<Unit2> = mutableListOf()

    var unitTagList: MutableList<String> = mutableListOf()
}

/*
 * Holds untyped lists of suite details and question details, and each list starts empty.
 */
package com.ll100.leaf.account

import com.ll100.leaf.model.BaseModel

class Interpretation : BaseModel() {
    var suiteDetails: MutableList<Any> = mutableListOf()
    var questionDetails: MutableList<Any> = mutableListOf()
}

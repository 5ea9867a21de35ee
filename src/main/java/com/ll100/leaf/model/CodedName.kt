/*
 * Pairs a code with a name, and both must be set before use.
 */
package com.ll100.leaf.model

class CodedName : BaseModel() {
    lateinit var code: String
    lateinit var name: String
}

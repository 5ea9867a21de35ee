/*
 * Model carrying a single token string that must be assigned before it is read.
 */
package com.ll100.leaf.model

class AuthToken : BaseModel() {
    lateinit var token: String
}

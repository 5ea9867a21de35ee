/*
 * Holds a password, which must be assigned before it is read.
 */
package com.ll100.leaf.model

class Credentials2(): BaseModel() {
    lateinit var password: String
}

/*
 * name is lateinit, so reading it before it is set throws.
 */
package com.ll100.leaf.model

/**
 * A textbook edition; schoolbooks are grouped by edition id.
 */
class Edition : BaseModel() {
    lateinit var name: String
}

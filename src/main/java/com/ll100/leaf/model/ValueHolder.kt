/*
 * value starts null, so a caller must allow for a callee that stored nothing.
 */
package com.ll100.leaf.model

/**
 * Out-parameter: a callee stores its result in value for the caller to read.
 */
class ValueHolder<T> {
    var value: T? = null
}

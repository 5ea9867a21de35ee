/*
 * Describes a generic type through the java.lang.reflect ParameterizedType interface.
 */
package com.ll100.leaf.utils

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * A generic type built at runtime, e.g. ArrayList<Subject>, for Gson to parse into.
 */
class ParameterizedTypeImpl(private val raw: Class<*>, private val args: Array<Type>) : ParameterizedType {

    /**
     * Shorthand for a single type argument.
     */
    constructor(raw: Class<*>, arg: Type) : this(raw, arrayOf(arg))

    override fun getRawType(): Type = raw

    /**
     * Returns a copy, so callers cannot change the stored arguments.
     */
    override fun getActualTypeArguments(): Array<Type> = args.clone()

    /**
     * A null owner treats the raw type as top-level.
     */
    override fun getOwnerType(): Type? = null
}

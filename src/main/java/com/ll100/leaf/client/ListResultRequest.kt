package com.ll100.leaf.client

import com.ll100.leaf.utils.ParameterizedTypeImpl

abstract class ListResultRequest<T> : ResponseRequest<ArrayList<T>>() {
    init {
        // wrap the resolved element type into ArrayList<T>
        val type = ArrayList::class.java
        val parameterType = this.type
        this.type = ParameterizedTypeImpl(type, parameterType)
    }
}

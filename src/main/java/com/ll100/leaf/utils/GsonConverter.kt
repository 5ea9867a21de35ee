package com.ll100.leaf.utils

import com.google.gson.JsonSyntaxException

import java.lang.reflect.Type

open class GsonConverter<T>(klass: Type) : c.j.c.e_2<T> {
  private var type: Type = klass

  /**
   * Null input and malformed JSON both return null, so callers cannot tell them apart.
   */
  override fun a(input: String?): T? {
    if (input == null) {
      return null
    }

    // Malformed JSON yields null instead of an exception
    try {
      return GsonUtils.fromJson(input, type)
    } catch (e: JsonSyntaxException) {
      return null
    }
  }

  override fun a(input: T): String {
    return GsonUtils.toJson(input, type)
  }
}

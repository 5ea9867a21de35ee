/*
 * Adapts the storage Converter to GsonUtils, so stored strings are read and written with the same
 * adapters and field naming as every other GsonUtils call.
 */
package com.ll100.leaf.utils

import com.google.gson.JsonSyntaxException

import java.lang.reflect.Type

open class GsonConverter<T>(klass: Type) : app.storage.Converter<T?> {
  private var type: Type = klass

  constructor(klass: Class<T>) : this(klass as Type)

  override fun deserialize(input: String?): T? {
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

  override fun serialize(input: T?): String {
    return GsonUtils.toJson(input, type)
  }
}

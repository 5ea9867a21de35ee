/*
 * Maps enum constants to and from JSON strings. Writing uses toString. Reading tries the string
 * map first, then the fallback deserializer, then a plain Gson's own enum handling.
 */
package com.ll100.leaf.utils

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type

class EnumTypeAdapter<E : Enum<E>>(fallback: com.ll100.leaf.utils.EnumDeserializer<E>? = null, gsonEnumMap: HashMap<String, E> = HashMap()): JsonSerializer<E>, JsonDeserializer<E> {
  private val valueMap = gsonEnumMap
  private val fallback = fallback

  override fun serialize(src: E?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
    return JsonPrimitive(src.toString())
  }

  override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): E? {
    if (!valueMap.isEmpty()) {
      valueMap.get(json.asString)?.let { return it }
    }

    // Values the fallback cannot map resolve to the fallback value itself
    fallback?.let {
      return it.deserialize(json.asString) ?: it.deserialize(it.toString())
    }

    // This is reached only when neither the map nor a fallback yields a value; a new Gson with
    // none of the custom adapters parses the raw string.
    return Gson().fromJson(json.asString, typeOfT)
  }
}

/*
 * Makes Gson write BigDecimal values as JSON strings in their toString form and read them back
 * from strings. Because the value is kept as text, its digits and scale survive the round trip, so
 * 1.50 stays "1.50".
 */
package com.ll100.leaf.utils

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.JsonSyntaxException
import java.lang.reflect.Type
import java.math.BigDecimal

class BigDecimalAdapter : JsonSerializer<BigDecimal>, JsonDeserializer<BigDecimal> {

    override fun serialize(src: BigDecimal, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        return JsonPrimitive(src.toString())
    }

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): BigDecimal {
        try {
            return BigDecimal(json.asString)
        } catch (ex: IllegalArgumentException) {
            // Malformed text such as "abc" raises NumberFormatException, a subclass of
            // IllegalArgumentException, and is rethrown as Gson's syntax error carrying the raw
            // text.
            throw JsonSyntaxException(json.asString, ex)
        }
    }
}

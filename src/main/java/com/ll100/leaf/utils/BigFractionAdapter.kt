/*
 * Converts BigFraction to and from JSON strings for Gson. Output is a decimal rounded to ten
 * places, while input is parsed by FractionParser, and parse failures surface as
 * JsonSyntaxException holding the original text.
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
import org.apache.commons.math3.fraction.BigFraction

class BigFractionAdapter : JsonSerializer<BigFraction>, JsonDeserializer<BigFraction> {

    override fun serialize(src: BigFraction, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        // Fractions are rounded half up at scale ten: 1/3 becomes "0.3333333333" and 2/3 becomes
        // "0.6666666667", so a round trip does not restore the exact fraction.
        return JsonPrimitive(src.bigDecimalValue(10, BigDecimal.ROUND_HALF_UP).toString())
    }

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): BigFraction {
        try {
            return FractionParser.parse(json.asString)
        } catch (ex: IllegalArgumentException) {
            throw JsonSyntaxException(json.asString, ex)
        }
    }
}

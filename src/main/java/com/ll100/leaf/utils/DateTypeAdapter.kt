/*
 * Converts Date values to and from ISO 8601 JSON strings for Gson.
 */
package com.ll100.leaf.utils

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type
import java.util.Date

import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat

class DateTypeAdapter : JsonSerializer<Date>, JsonDeserializer<Date> {

  override fun serialize(src: Date, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
    val fmt = ISODateTimeFormat.dateTimeNoMillis()
    // No milliseconds are printed, so a round trip drops sub-second precision.
    return JsonPrimitive(fmt.print(src.time))
  }

  override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Date {
    // The offset in the text is used when parsing, so the Date is the same instant whatever the
    // device time zone.
    return DateTime.parse(json.asString).toDate()
  }
}

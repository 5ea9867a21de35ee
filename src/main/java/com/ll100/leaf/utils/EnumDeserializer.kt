/*
 * A single lookup contract for turning JSON strings into enum constants.
 */
package com.ll100.leaf.utils

/**
 * Implemented by the model enums: maps a JSON string to a constant, or null when the string is
 * not one of its names. EnumTypeAdapter uses it as the fallback lookup.
 */
interface EnumDeserializer<T> {
    fun deserialize(jsonEnum: String): T?
}

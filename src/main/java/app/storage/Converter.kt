/*
 * Turns values to and from strings for storages that keep text.
 */
package app.storage

interface Converter<T> {
  fun deserialize(value: String?): T

  fun serialize(value: T): String
}

/*
 * Keeps values in memory in a hash map and never uses the converter.
 */
package app.storage

class MapStorage(private val map: HashMap<String, Any> = HashMap()) : Storage {

  override fun <T> put(key: String, value: T?, transformer: Converter<T?>) {
    // Storing null deletes the key, because the map holds only non-null values.
    if(value === null) map.remove(key) else map[key] = value
  }

  @Suppress("UNCHECKED_CAST")
  override fun <T : Any> get(key: String, transformer: Converter<T?>): T? = map[key] as T?

  override fun remove(key: String) {
    map.remove(key)
  }

  override fun keys(): Iterable<String> = map.keys

  override fun clear() = map.clear()

}

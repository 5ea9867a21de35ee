/*
 * Layers an in-memory map over another storage: writes go to both, and reads prefer memory. The
 * keys listed, and the keys removed by clear, come from the backing store.
 */
package app.storage

class CachedStorage(private val backing: Storage) : Storage {

  private val cache: Storage = MapStorage()

  /**
   * The cache is written first, and a null value drops the cached entry.
   */
  override fun <T> put(key: String, value: T?, transformer: Converter<T?>) {
    cache.put(key, value, transformer)
    backing.put(key, value, transformer)
  }

  // Reads hit the in-memory cache first; values loaded from the backing storage are cached.
  override fun <T : Any> get(key: String, transformer: Converter<T?>): T? =
    cache.get(key, transformer) ?: backing.get(key, transformer)?.also {
      cache.put(key, it, transformer)
    }

  override fun remove(key: String) {
    backing.remove(key)
    cache.remove(key)
  }

  override fun clear() {
    keys().forEach { backing.remove(it) }
    cache.clear()
  }

  override fun keys(): Iterable<String> = backing.keys()

}

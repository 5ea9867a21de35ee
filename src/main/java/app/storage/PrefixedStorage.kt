/*
 * Scopes keys by adding a fixed prefix before handing each call to a backing storage.
 */
package app.storage

class PrefixedStorage @JvmOverloads constructor(private val backing: Storage, private val prefix: String = "") : Storage {

  override fun <T> put(key: String, value: T?, transformer: Converter<T?>) {
    backing.put(prefix + key, value, transformer)
  }

  override fun <T : Any> get(key: String, transformer: Converter<T?>): T? {
    return backing.get(prefix + key, transformer)
  }

  override fun remove(key: String) {
    backing.remove(prefix + key)
  }

  /**
   * Under prefix "a.", backing key "a.x" is listed as "x" and "b.y" is skipped.
   */
  override fun keys(): Iterable<String> = backing.keys().filter { it.startsWith(prefix) }.map { it.removePrefix(prefix) }

  /**
   * Clears every backing key, not only the prefixed ones.
   */
  override fun clear() {
    backing.clear()
  }

}

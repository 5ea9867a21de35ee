/*
 * Handle for one key in one storage, together with its converter.
 */
package app.storage

class StorageProperty<T : Any>(
  private val key: String,
  private val storage: Storage,
  private val transformer: Converter<T?>) {
  fun get(): T? = storage.get(key, transformer)

  /**
   * Returns the value that was read just before removal.
   */
  fun remove() = get().also { storage.remove(key) }

  fun set(newValue: T?) = storage.put(key, newValue, transformer)
}

/*
 * String-keyed store of typed values, where each read and write is given a converter for its type.
 */
package app.storage

interface Storage {
  fun <T> put(key: String, value: T?, transformer: Converter<T?>)

  fun <T : Any> get(key: String, transformer: Converter<T?>): T?

  fun remove(key: String)

  fun keys(): Iterable<String>

  fun clear()

  fun <T : Any> property(key: String, transformer: Converter<T?>): StorageProperty<T> =
    StorageProperty(key, this, transformer)

  /**
   * Runs the block directly and does not group its writes.
   */
  fun transaction(block: () -> Unit) = block.invoke()
}

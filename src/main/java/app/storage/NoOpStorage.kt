/*
 * Storage that discards every write and holds nothing, so reads return null and the key list is
 * empty.
 */
package app.storage

import java.util.LinkedList

class NoOpStorage : Storage {

  override fun <T> put(key: String, value: T?, transformer: Converter<T?>) =
    Unit

  override fun <T : Any> get(key: String, transformer: Converter<T?>): T? =
    null

  override fun remove(key: String) =
    Unit

  /**
   * Each call gives a fresh empty list.
   */
  override fun keys(): Iterable<String> =
    LinkedList()

  override fun clear() =
    Unit

  // The block is not run.
  override fun transaction(block: () -> Unit) =
    Unit

}

/*
 * Persists values as strings in Android SharedPreferences, passing each read and write through the
 * given converter. Every edit is committed synchronously.
 */
package app.storage

import android.content.SharedPreferences
import androidx.core.content.edit

class SharedPreferencesStorage(private val prefs: SharedPreferences) : Storage {

  override fun <T> put(key: String, value: T?, transformer: Converter<T?>) = writeString(key, transformer.serialize(value))

  /**
   * A missing key passes null to the converter, which decides what is returned.
   */
  override fun <T : Any> get(key: String, transformer: Converter<T?>): T? = transformer.deserialize(readString(key))

  override fun remove(key: String) = prefs.edit(commit = true) {
    remove(key)
  }

  override fun keys(): Iterable<String> = prefs.all.keys

  override fun clear() = prefs.edit(commit = true) {
    clear()
  }

  fun writeString(key: String, value: String?) = prefs.edit(commit = true) {
    putString(key, value)
  }

  fun readString(key: String): String? = prefs.getString(key, null)

}

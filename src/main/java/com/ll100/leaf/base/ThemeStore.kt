/*
 * Keeps a theme name in memory and in SharedPreferences and maps it to a style resource. Use
 * create so the saved name is loaded before getThemeResId is asked.
 */
package com.ll100.leaf.base

import android.content.SharedPreferences
import androidx.annotation.StyleRes
import androidx.core.content.edit
import com.ll100.bang_english.R

class ThemeStore(private val sharedPreferences: SharedPreferences) {
  private var themeName: String? = null

  fun setThemeName(name: String?) {
    themeName = name
    // On SharedPreferences, putString with a null value removes the key.
    sharedPreferences.edit {
      putString(themeKey, name)
    }
  }

  fun loadTheme() {
    this.themeName = sharedPreferences.getString(themeKey, null)
  }

  @StyleRes
  fun getThemeResId(): Int? {
    // Only "teacher" maps to a style. Any other name, or null, returns null.
    if (themeName == "teacher") {
      return R.style.TeacherTheme
    } else {
      return null
    }
  }

  companion object {
    private val themeKey = "theme"

    fun create(sharedPreferences: SharedPreferences): ThemeStore {
      val themeSettings = ThemeStore(sharedPreferences)
      themeSettings.loadTheme()
      return themeSettings
    }
  }
}

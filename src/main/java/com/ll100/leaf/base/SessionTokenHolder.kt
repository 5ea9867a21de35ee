/*
 * Persists the auth session as JSON in SharedPreferences for TokenHolder. onTokenChanged saves
 * each new session. The saved session is restored lazily, once, on the first runIfPresent call,
 * before the base logic runs.
 */
package com.ll100.leaf.base

import android.content.SharedPreferences
import androidx.core.content.edit
import com.ll100.leaf.client.TokenHolder
import com.ll100.leaf.model.AuthSession
import com.ll100.leaf.utils.GsonUtils

class SessionTokenHolder(private val sharedPreferences: SharedPreferences) : TokenHolder() {
  private var loaded: Boolean = false

  override fun runIfPresent(runnable: Runnable?) {
    // loaded is set even when nothing was saved, so restore is attempted once per instance.
    if (!loaded) {
      restoreSession()
      loaded = true
    }
    super.runIfPresent(runnable)
  }

  override fun clearToken() {
    // Does not call the base clearToken; it only removes the saved JSON.
    sharedPreferences.edit {
      remove(sessionKey)
    }
  }

  fun restoreSession() {
    val s = sharedPreferences.getString(sessionKey, "")
    // A missing or empty entry leaves the token unset.
    if (s.isNullOrEmpty()) {
      return
    }

    setToken(GsonUtils.fromJson(s, AuthSession::class.java))
  }

  override fun onTokenChanged(session: AuthSession) {
    sharedPreferences.edit {
      putString(sessionKey, GsonUtils.toJson(session, AuthSession::class.java))
    }
  }

  companion object {
    private val sessionKey = "session_access_token"
  }
}

/*
 * Keeps a version marker in the private "migration" preferences and compares it with the installed
 * package's versionName. prepare writes the marker only when no account is stored. needsMigration
 * reports any mismatch, and an absent marker counts as one. migrate fetches the account, stores it
 * through switchAccount and then writes the marker, so needsMigration afterwards returns false.
 */
package com.ll100.leaf.ui.common

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import com.ll100.leaf.api.request.AccountRequest
import com.ll100.leaf.base.AccountManager
import com.ll100.leaf.client.ApiClient
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Brings the data an earlier app version stored up to date. The version that last ran with the
 * stored data is recorded; when it differs from the running version, migrate stores the account
 * again as the server now sends it (the caches carry their own versions).
 */
class Migrator(private val client: ApiClient, private val session: AccountManager) {

  /**
   * Without a stored account there is nothing to migrate, so the running version is recorded at
   * once and a later sign-in starts from current data.
   */
  fun prepare(activity: Activity) {
    if (session.accountPref.get() == null) {
      record(activity)
    }
  }

  fun needsMigration(activity: Activity): Boolean {
    // A null marker never equals the running version's string, so a stored account with no marker
    // always counts as needing migration.
    return preferencesOf(activity).getString(migratedVersionKey, null) != currentVersion(activity)
  }

  /**
   * Emits the version migrated to, on the main thread.
   */
  fun migrate(activity: Activity): Observable<String> {
    val request = AccountRequest()
    request.initEndpoint()
    return client.execute(request)
      .observeOn(AndroidSchedulers.mainThread())
      .map { account ->
        session.switchAccount(account)
        // The marker is written only after the account has been stored, so a failed request emits
        // an error and leaves needsMigration true.
        record(activity)
      }
  }

  private fun record(activity: Activity): String {
    val version = currentVersion(activity)
    // apply writes in the background, and the version returned is the value that migrate emits.
    preferencesOf(activity).edit().putString(migratedVersionKey, version).apply()
    return version
  }

  private fun currentVersion(activity: Activity): String {
    return activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: ""
  }

  private fun preferencesOf(activity: Activity): SharedPreferences {
    return activity.getSharedPreferences("migration", Context.MODE_PRIVATE)
  }

  companion object {
    private const val migratedVersionKey = "migrated_version"
  }
}

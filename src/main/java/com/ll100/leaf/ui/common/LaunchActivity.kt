/*
 * Entry screen that releases the bucket manager and applies a logo passed in by file path. When
 * the publish target is 1, it routes onward: to the session screen if no profile is stored, to
 * migration if the migrator says migration is needed, and otherwise to the student or teacher
 * home. A data URI on the launching intent is passed to the playback manager. The activity
 * finishes on every path.
 */
package com.ll100.leaf.ui.common

import android.content.Intent
import android.os.Bundle
import com.ll100.leaf.MainApplication
import com.ll100.leaf.VersionBroadcastReceiver
import com.ll100.leaf.account.UserProfile
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.ui.common.account.SessionActivity
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.newTask
import java.io.File

class LaunchActivity : BaseActivity() {

  /**
   * Any publish target other than 1 counts as needing setup, and then neither routing nor the
   * refresh broadcast happens.
   */
  private val needsSetup: Boolean
    get() = app.publishTarget.value != 1

  override fun onReady(savedInstanceState: Bundle?) {
    bucketManager.release()

    app.updateLogo(getLogoFile())

    if (!needsSetup) {
      navigateToNext()
      broadcastUserRefresh()
    }
    val intent = intent
    if (intent.data != null) {
      val application = application as MainApplication
      application.getPlaybackManager().handleUri(intent.data!!)
    }
    finish()
  }

  private fun navigateToNext() {
    val migrator = Migrator(client, session)
    migrator.prepare(this)
    // Check if user is logged in
    val profile = session.accountPref.get()
    if (profile == null) {
      // Not logged in, go to Session Activity
      if (!preferences.enabled) {
        // Each screen start is skipped while preferences.enabled is true, but the activity still
        // finishes.
        startActivity(intentFor<SessionActivity>().newTask().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
      }
      finish()
      broadcastVersionUpdate()
      return
    }

    if (migrator.needsMigration(this)) {
      if (!preferences.enabled) {
        startActivity(intentFor<MigrationActivity>().newTask().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
      }
      finish()
    } else {
      routeByRole(profile)
    }
  }

  private fun broadcastUserRefresh() {
    val intent = Intent("com.ll100.leaf.PUSH_BACKGROUND")
    // Sends a user_refresh event as a JSON string extra on the push background action.
    intent.putExtra("com.avos.avoscloud.Data", "{\"event\" : \"user_refresh\"}")
    sendBroadcast(intent)
  }

  fun getLogoFile(): File? {
    // Returns the file only when the logoPath extra is present and the file exists, and returns
    // null otherwise.
    val path = intent.getStringExtra("logoPath")
    if (path != null) {
      val logo = File(path)
      if (logo.exists()) {
        return logo
      }
    }
    return null
  }

  fun broadcastVersionUpdate() {
    val intent = Intent()
    intent.action = VersionBroadcastReceiver.ACTION_UPDATE
    // Setting the package limits delivery of the update broadcast to this app.
    intent.setPackage(packageName)
    sendBroadcast(intent)
  }

  private fun routeByRole(profile: UserProfile) {
    if (profile.isStudent) {
      if (!preferences.enabled) {
        startActivity(intentFor<StudentMainActivity>().newTask().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
      }
      finish()
      broadcastVersionUpdate()
    } else {
      if (!preferences.enabled) {
        startActivity(intentFor<TeacherMainActivity>().newTask().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
      }
      finish()
      broadcastVersionUpdate()
    }
  }
}

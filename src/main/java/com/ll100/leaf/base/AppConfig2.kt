/*
 * Builds app settings from a properties stream plus three boolean flags kept in SharedPreferences,
 * and prepares an empty recording directory. create runs the steps in a fixed order. The
 * properties must be loaded before the base URL is read, and the saved flags must be loaded before
 * staging can switch the client credentials and base URL. The staging, antiBlueLight and
 * simpleMode setters write each new value to preferences at once with apply.
 */
package com.ll100.leaf.base

import android.content.SharedPreferences
import java.io.File
import java.io.InputStream
import java.util.Properties

class AppConfig2(private val sharedPreferences: SharedPreferences) {
  var clientId = "YOUR_CLIENT_ID"
    private set
  var clientSecret = "YOUR_CLIENT_SECRET"
    private set
  lateinit var leafApiBaseUrl: String
  lateinit var recordingDir: File
  val config = Properties()

  var enabled = false
  /**
   * Setting this flag alone does not change the URL or credentials. Those switch only inside
   * create.
   */
  var staging: Boolean = false
    set(value) {
      field = value
      val editor = sharedPreferences.edit()
      editor.putBoolean(stagingKey, value)
      editor.apply()
    }
  var pending: Boolean = false
  private var mustUpgrade = false
  var antiBlueLight: Boolean = false
    set(value) {
      field = value
      val editor = sharedPreferences.edit()
      editor.putBoolean(antiBlueLightKey, value)
      editor.apply()
    }

  var simpleMode: Boolean = false
    set(value) {
      field = value
      val editor = sharedPreferences.edit()
      editor.putBoolean(simpleModeKey, value)
      editor.apply()
    }

  fun setMustUpgrade(mustUpgrade: Boolean) {
    this.mustUpgrade = mustUpgrade
  }

  /**
   * Returns whatever setMustUpgrade last stored, which is false by default.
   */
  fun shouldShowLegacyWarning(): Boolean = mustUpgrade

  fun loadLeafApiBaseUrl() {
    // Reads from config, so loadConfig must run first. loadStagingConfig later overwrites this
    // value when staging is on.
    leafApiBaseUrl = config.getProperty("LEAF_API_BASE_URL")
  }

  fun initRecordingDir(filesDir: File) {
    // Each call deletes any existing RecordingCache folder with its contents and creates it again.
    // Recordings therefore do not survive a new create.
    recordingDir = File(filesDir.absolutePath + "/RecordingCache")
    if (recordingDir.exists()) {
      recordingDir.deleteRecursively()
    }
    recordingDir.mkdir()
  }

  fun loadConfig(configFile: InputStream) {
    config.load(configFile)
  }

  private fun loadStagingConfig() {
    clientId = "YOUR_STAGING_CLIENT_ID"
    clientSecret = "YOUR_STAGING_CLIENT_SECRET"
    leafApiBaseUrl = config.getProperty("STAGING_API_BASE_URL")
  }

  fun loadSettings() {
    // Assigning through the setters writes each loaded value back to preferences unchanged.
    staging = sharedPreferences.getBoolean(stagingKey, false)
    antiBlueLight = sharedPreferences.getBoolean(antiBlueLightKey, false)
    simpleMode = sharedPreferences.getBoolean(simpleModeKey, false)
  }

  companion object {
    private val stagingKey = "staging"
    private val antiBlueLightKey = "antiBlueLight"
    private val simpleModeKey = "simpleMode"

    fun create(configFile: InputStream, sharedPreferences: SharedPreferences, filesDir: File): AppConfig2 {
      val appConfig = AppConfig2(sharedPreferences)
      appConfig.loadConfig(configFile)
      appConfig.loadLeafApiBaseUrl()
      appConfig.initRecordingDir(filesDir)
      appConfig.loadSettings()

      if (appConfig.staging) {
        appConfig.loadStagingConfig()
      }

      return appConfig
    }
  }
}

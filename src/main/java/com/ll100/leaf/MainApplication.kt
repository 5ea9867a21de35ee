/*
 * Builds every shared service once in onCreate, in dependency order, and exposes them through the
 * AppComponent properties that screens read. The private preferences file feeds the configuration,
 * theme store, token holder and account manager. The token holder and configuration feed the API
 * client, which in turn feeds the account manager. The device registrar is built from
 * configuration keys and, with the analytics listener, is registered on the account manager so
 * both follow login and logout.
 */
package com.ll100.leaf

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import app.device.DeviceRegistrar
import com.ll100.leaf.account2.AnalyticsAccountListener
import com.ll100.leaf.account2.SessionTimer
import com.ll100.leaf.account2.SmallCoinAccountListener
import com.ll100.leaf.base.AccountManager
import com.ll100.leaf.base.AppComponent
import com.ll100.leaf.base.AppConfig2
import com.ll100.leaf.base.BucketManager
import com.ll100.leaf.base.CrashlyticsTree
import com.ll100.leaf.base.Database
import com.ll100.leaf.base.DatabaseOpenHelper
import com.ll100.leaf.base.SessionTokenHolder
import com.ll100.leaf.base.ThemeStore
import com.ll100.leaf.client.ApiClient
import com.ll100.leaf.model.ValueHolder
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import timber.log.Timber
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The application named in the manifest: builds the configuration, the token store, the API
 * client, the account manager and the bucket store once, and hands them to every screen.
 */
class MainApplication : Application(), AppComponent {
  /**
   * All lateinit fields are set in onCreate; reading one earlier throws
   * UninitializedPropertyAccessException.
   */
  lateinit var sharedPreferences2: SharedPreferences
  override lateinit var packageInfo2: PackageInfo
  override lateinit var settings: AppConfig2
  override lateinit var tokenHolder: SessionTokenHolder
  override lateinit var sessionClient: ApiClient
  override lateinit var accountManager: AccountManager
  override lateinit var themeStore: ThemeStore
  override lateinit var bucketManager: BucketManager
  override lateinit var component: SmallCoinAccountListener
  override lateinit var mixpanelTracker: AnalyticsAccountListener
  /**
   * Always null; no code here assigns it.
   */
  override val cacheManager: SessionTimer? = null
  override var filesDir2: File? = null
  /**
   * Starts holding 1; callers may replace value through this shared holder.
   */
  override val publishTarget = ValueHolder<Int>().apply { value = 1 }
  /** The logo file the launcher was started with ("logoPath" extra), if any. */
  var logo: File? = null
  private val playbackManager = PlaybackManager()
  /**
   * Created on the first post and bound to the main looper, so posted work always runs on the UI
   * thread.
   */
  private val handler by lazy { Handler(Looper.getMainLooper()) }

  override fun onCreate() {
    super.onCreate()
    // Planted first so that any logging during the set-up below already reaches this tree.
    Timber.plant(CrashlyticsTree())

    sharedPreferences2 = getSharedPreferences("leaf", Context.MODE_PRIVATE)
    packageInfo2 = packageManager.getPackageInfo(packageName, 0)
    // use closes the asset stream once AppConfig2.create returns, even if it throws.
    settings = assets.open("config.properties").use { AppConfig2.create(it, sharedPreferences2, filesDir) }
    themeStore = ThemeStore.create(sharedPreferences2)
    tokenHolder = SessionTokenHolder(sharedPreferences2)

    val httpClient = OkHttpClient.Builder()
      .connectTimeout(30, TimeUnit.SECONDS)
      .readTimeout(30, TimeUnit.SECONDS)
      .writeTimeout(30, TimeUnit.SECONDS)
      .addNetworkInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC))
      .build()
    // Passed to the API client; it combines this package's version name with the OS release and
    // the device model.
    val userAgent = "Leaf/${packageInfo2.versionName} (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"
    sessionClient = ApiClient(httpClient, settings.leafApiBaseUrl, tokenHolder, userAgent, settings.config)
    accountManager = AccountManager(sessionClient, sharedPreferences2, tokenHolder)
    bucketManager = BucketManager(Database(DatabaseOpenHelper(this)))

    // A null version name becomes an empty string and a missing ANDROID_ID falls back to the
    // package name, so the device info passed on is never null.
    val deviceRegistrar = DeviceRegistrar(settings.config.getProperty("DEVICE_API_BASE_URL")).apply {
      setCredentials(settings.config.getProperty("CLIENT_ID"), settings.config.getProperty("CLIENT_SECRET"))
      setDeviceInfo(packageInfo2.versionName ?: "", Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: packageName)
    }
    component = SmallCoinAccountListener(deviceRegistrar)
    mixpanelTracker = AnalyticsAccountListener()
    // Both listeners are added only after the account manager is built, since they attach to it.
    accountManager.addLifecycleListener(component)
    accountManager.addLifecycleListener(mixpanelTracker)
  }

  override fun runIfPresent(runnable: Runnable) {
    tokenHolder.runIfPresent(runnable)
  }

  override fun setCacheDir(externalCacheDir: File) {
    filesDir2 = externalCacheDir
  }

  override fun post(runnable: Runnable) {
    handler.post(runnable)
  }

  override fun updateLogo(logo: File?) {
    this.logo = logo
  }

  fun getPlaybackManager(): PlaybackManager = playbackManager
}

/**
 * Takes the link the launcher was opened with; no screen of this app reads such links, so the last
 * one is only kept.
 */
class PlaybackManager {
  /**
   * The private setter means only handleUri changes it, and each call replaces the previous link.
   */
  var lastUri: Uri? = null
    private set

  fun handleUri(uri: Uri) {
    lastUri = uri
  }
}

/*
 * Declares the app-wide services that activities reach by casting their Application to this
 * interface, such as the API client, settings, analytics tracker, theme store and the bucket
 * manager for per-screen stores. BaseActivity2 reads sessionClient, bucketManager, mixpanelTracker
 * and component through it.
 */
package com.ll100.leaf.base

import android.content.pm.PackageInfo
import com.ll100.leaf.account2.AnalyticsAccountListener
import com.ll100.leaf.account2.SessionTimer
import com.ll100.leaf.account2.SmallCoinAccountListener
import com.ll100.leaf.client.ApiClient
import com.ll100.leaf.client.TokenHolder
import com.ll100.leaf.model.ValueHolder
import java.io.File

interface AppComponent {
    val tokenHolder: TokenHolder
    fun setCacheDir(externalCacheDir: File)
    fun post(runnable: Runnable)
    val settings: AppConfig2
    val accountManager: AccountManager
    val packageInfo2: PackageInfo
    val sessionClient: ApiClient
    val filesDir2: File?
    val component: SmallCoinAccountListener
    val themeStore: ThemeStore
    val mixpanelTracker: AnalyticsAccountListener
    /**
     * Supplies the Bucket that BaseActivity2 binds to each activity's intent, and removes it when
     * the activity finishes.
     */
    val bucketManager: BucketManager
    val cacheManager: SessionTimer?
    fun runIfPresent(runnable: Runnable)
    /**
     * The launcher routes on to the next screen only when this holds 1.
     */
    val publishTarget: ValueHolder<Int>
    fun updateLogo(logo: File?)
    /**
     * Where recordings for speech evaluation are kept.
     */
    fun evaluatorOptions(): File = settings.recordingDir

}

/*
 * Checks what the app keeps on the device: the client settings read from the config asset, the
 * staging switch, the session token in shared preferences, and bucket values written through the
 * database. Each persistence test writes through one object, then builds a fresh one over the same
 * preferences or database to read back. Values kept only in memory would therefore fail.
 */
package com.ll100.leaf.base

import android.content.Context
import com.ll100.leaf.MainApplication
import com.ll100.leaf.model.AuthSession
import com.ll100.leaf.model.Grade
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun theApplicationBuildsItsClientFromTheConfigAsset() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        assertEquals("http://127.0.0.1:8765", app.sessionClient.baseUrl)
        assertEquals("leaf-android", app.settings.config.getProperty("CLIENT_ID"))
        // With no staging preference set, the normal config applies.
        assertEquals(false, app.settings.staging)
    }

    @Test
    fun stagingSettingSwitchesToTheStagingConfig() {
        val prefs = context.getSharedPreferences("config-test", Context.MODE_PRIVATE)
        // commit writes synchronously, so the preference is in place before the config reads it.
        prefs.edit().putBoolean("staging", true).commit()
        // use closes the asset stream once create has built the config from it.
        val config = context.assets.open("config.properties").use { AppConfig2.create(it, prefs, context.filesDir) }
        assertEquals("http://127.0.0.1:8765", config.leafApiBaseUrl)
        assertEquals("YOUR_STAGING_CLIENT_ID", config.clientId)
    }

    @Test
    fun sessionTokenSurvivesARestart() {
        val prefs = context.getSharedPreferences("token-test", Context.MODE_PRIVATE)
        SessionTokenHolder(prefs).updateToken(AuthSession().apply { accessToken = "a1"; refreshToken = "r1" })

        val restored = SessionTokenHolder(prefs)
        var seen: String? = null
        // seen is set only inside the callback, so it stays null unless runIfPresent calls it with
        // a restored token.
        restored.runIfPresent(Runnable { seen = restored.getToken().accessToken })
        assertEquals("a1", seen)

        restored.clearToken()
        val cleared = SessionTokenHolder(prefs)
        // The cleared holder gets the same runIfPresent call before its token is read, as the
        // restored one did.
        cleared.runIfPresent(Runnable { })
        assertNull(cleared.getToken().accessToken)
    }

    @Test
    fun bucketValuesRoundTripThroughTheDatabase() {
        val bucket = BucketManager(Database(DatabaseOpenHelper(context))).createBucket()
        bucket.put("grade", Grade("七年级", "grade07"))
        bucket.getLayer("l1").put("grade", Grade("高一", "grade10"))
        // The bucket and its layer are flushed separately, each keeping its own value under the
        // same name, as the two loads below expect.
        bucket.flush()
        bucket.getLayer("l1").flush()

        val reopened = BucketManager(Database(DatabaseOpenHelper(context))).getBucket(bucket.bucketId)
        assertEquals("grade07", reopened.load<Grade>("grade")!!.code)
        assertEquals("grade10", reopened.getLayer("l1").load<Grade>("grade")!!.code)
    }

    @Test
    fun missingNamesLoadAsNullAndAClearedBucketLeavesNoRows() {
        val bucket = BucketManager(Database(DatabaseOpenHelper(context))).createBucket()
        assertNull(bucket.load<Grade>("grade"))
        bucket.put("grade", Grade("七年级", "grade07"))
        bucket.getLayer("l1").put("grade", Grade("高一", "grade10"))
        bucket.flush()
        bucket.getLayer("l1").flush()
        // clear is expected to remove the layer's value as well as the bucket's own.
        bucket.clear()

        val reopened = BucketManager(Database(DatabaseOpenHelper(context))).getBucket(bucket.bucketId)
        assertNull(reopened.load<Grade>("grade"))
        assertNull(reopened.getLayer("l1").load<Grade>("grade"))
    }
}

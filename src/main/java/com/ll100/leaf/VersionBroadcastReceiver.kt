/*
 * Checks for app updates on each broadcast and opens an update dialog when newer releases exist. A
 * forced upgrade that was saved for the running version is shown again straight away, without any
 * network call. Otherwise a fetch goes out unless this instance already got a result today. The
 * result is handled on the main thread and leads to nothing, a saved forced dialog or an optional
 * dialog.
 */
package com.ll100.leaf

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.gson.reflect.TypeToken
import com.ll100.leaf.ui.common.other.UpdateDialogActivity
import com.ll100.leaf.utils.GsonUtils
import com.ll100.small_coin.model.AppRelease
import com.ll100.small_coin.model.ReleasePack
import io.reactivex.android.schedulers.AndroidSchedulers
import java.text.DateFormat
import org.jetbrains.anko.intentFor
import org.joda.time.LocalDate

class VersionBroadcastReceiver : BroadcastReceiver() {
    companion object {
        val EXTRA_MESSAGE = "message"
        val EXTRA_URL = "url"
        val EXTRA_VERSION = "version"
        val EXTRA_MODE = "mode"
        val ACTION_UPDATE = "com.ll100.leaf.UPDATE"
        private val EXTRA_EXPIRED_VERSION = "expired_version"
        private val EXTRA_LATEST_VERSION_CONTENT = "latest_version_content"
        val MODE_OPTIONAL = 0
        val MODE_FORCED = 1
    }

    /**
     * Set only when a release pack arrives, so a failed request leaves it unchanged and the next
     * broadcast fetches again.
     */
    private var lastCheckDate: LocalDate? = null

    /**
     * Assigned at the start of onReceive; the helper methods read it, so they must only run after
     * onReceive has set it.
     */
    lateinit var application: MainApplication

    override fun onReceive(context: Context, intent: Intent) {
        application = context.applicationContext as MainApplication

        // A forced upgrade stored for the running version is shown again on every broadcast
        val newVersionInfos = loadCachedReleases()
        if (newVersionInfos != null) {
            showUpdateDialog(context, newVersionInfos, MODE_FORCED)
            return
        }

        // Releases are fetched at most once a day
        val today = LocalDate.now()
        if (lastCheckDate == today) {
            return
        }

        fetchReleases(context)
    }

    /**
     * The cache counts only while the stored version equals the running versionName, so installing
     * a newer build drops it; missing or empty JSON also gives null.
     */
    private fun loadCachedReleases(): List<AppRelease>? {
        val sharedPreferences = application.sharedPreferences2
        val expiredVersion = sharedPreferences.getString(EXTRA_EXPIRED_VERSION, "")
        if (application.packageInfo2.versionName != expiredVersion) {
            return null
        }

        val latestVersionContent = sharedPreferences.getString(EXTRA_LATEST_VERSION_CONTENT, "")

        if (latestVersionContent == null || latestVersionContent.isEmpty()) {
            return null
        }

        val type = object : TypeToken<List<AppRelease>>() { }.getType()
        return GsonUtils.fromJson(latestVersionContent, type)
    }

    /**
     * Stores the JSON list together with the running versionName, the pair that loadCachedReleases
     * checks.
     */
    fun saveReleases(newVersionInfos: List<AppRelease>) {
        val sharedPreferences = application.sharedPreferences2
        val editor = sharedPreferences.edit()
        editor.putString(EXTRA_LATEST_VERSION_CONTENT, GsonUtils.toJson(newVersionInfos))
        editor.putString(EXTRA_EXPIRED_VERSION, application.packageInfo2.versionName)
        editor.apply()
    }

    private fun fetchReleases(context: Context) {
        (context.applicationContext as MainApplication).component.releaseService().checkUpdate().observeOn(AndroidSchedulers.mainThread()).subscribe({ appReleasePack ->
            processReleasePack(context, appReleasePack)
        }, { })
    }

    /**
     * For example, a pack with two releases and mustUpgrade true saves both and opens a forced
     * dialog. An empty list returns after only recording today's date.
     */
    private fun processReleasePack(context: Context, releasePack: ReleasePack) {
        lastCheckDate = LocalDate.now()

        val newVersionInfos = releasePack.newReleases
        if (newVersionInfos.isEmpty()) {
            return
        } else if (releasePack.mustUpgrade) {
            saveReleases(newVersionInfos)
            showUpdateDialog(context, newVersionInfos, MODE_FORCED)
        } else {
            showUpdateDialog(context, newVersionInfos, MODE_OPTIONAL)
        }
    }

    private fun showUpdateDialog(context: Context, newVersionInfos: List<AppRelease>, mode: Int) {
        // The forced flag is stored in settings for both fresh and cached forced releases.
        if (mode == MODE_FORCED) {
            this.application.settings.setMustUpgrade(true)
        }

        // Each release becomes version, localized publish date, blank line and changelogs, and the
        // blocks are joined by newlines.
        val message = newVersionInfos.joinToString("\n") {
            """
            |版本: ${it.version}
            |发布日期: ${DateFormat.getDateInstance().format(it.publishedOn)}
            |
            |${it.changelogs}
            |
            """.trimMargin()
        }

        // The download URL and version come from the first release in the list.
        val intent = context.intentFor<UpdateDialogActivity>(
                EXTRA_MESSAGE to message,
                EXTRA_URL to newVersionInfos.first().downloadUrl,
                EXTRA_MODE to mode,
                EXTRA_VERSION to newVersionInfos.first().version)
        // This flag is needed because the receiver's context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}

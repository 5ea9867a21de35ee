/*
 * Checks the update offer that follows launch. The test server is seeded with releases, the app's
 * version check starts the update dialog, and the tests read its message, download link and later
 * button. Seeding must come before launchIntoUpdateDialog, because the check runs as part of
 * launching.
 */
package com.ll100.leaf

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.ll100.bang_english.R
import com.ll100.leaf.ui.common.other.UpdateDialogActivity
import leafserver.Release
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest : AppTest() {
    private fun release(version: String, forced: Boolean) = Release(version, "2020-06-01T10:00:00+08:00", "新增 $version 功能", "http://127.0.0.1:8765/leaf-$version.apk", forced)

    /** Launches the app and opens the update dialog the version check starts. */
    private fun launchIntoUpdateDialog(): Activity {
        launch()
        var update: Intent? = null
        waitFor("the update dialog") {
            // Started activities are taken off Robolectric's queue until one is the update dialog,
            // and that intent is kept so the dialog can be started by hand.
            shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == UpdateDialogActivity::class.java.name }?.also { update = it } != null
        }
        return start(update!!)
    }

    @Test
    fun aNewerReleaseIsOfferedWithItsNotesAndLink() {
        server.state.seed.releases.add(release("1.1.0", false))
        val dialog = launchIntoUpdateDialog()

        val message = dialog.view<TextView>(R.id.update_message).text.toString()
        assertTrue(message, message.contains("版本: 1.1.0") && message.contains("新增 1.1.0 功能"))
        // The running version, 1.0.0, which the server records for the device below, must not be
        // named in the offer.
        assertFalse(message, message.contains("版本: 1.0.0"))
        assertEquals("http://127.0.0.1:8765/leaf-1.1.0.apk", dialog.intent.getStringExtra(VersionBroadcastReceiver.EXTRA_URL))
        assertEquals(View.VISIBLE, dialog.view<View>(R.id.update_later_button).visibility)
        assertEquals("1.0.0", server.state.devices.single().appVersion)
    }

    @Test
    fun aForcedNewerReleaseCannotBePutOff() {
        server.state.seed.releases.add(release("1.0.1", true))
        server.state.seed.releases.add(release("1.1.0", false))
        val dialog = launchIntoUpdateDialog()

        // A forced 1.0.1 and an unforced 1.1.0 are both newer than 1.0.0. The newest is offered,
        // yet the later button is hidden, so a forced release in between makes the update forced.
        assertTrue(dialog.view<TextView>(R.id.update_message).text.startsWith("版本: 1.1.0"))
        assertEquals(View.GONE, dialog.view<View>(R.id.update_later_button).visibility)
    }
}

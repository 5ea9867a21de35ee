/*
 * Checks where the launcher lands. With no stored account it opens sign-in, after a sign-in it
 * opens the role's main screen, and when the stored migrated version is older it goes through the
 * migration screen, which refreshes the account.
 */
package com.ll100.leaf.ui.common

import android.content.Context
import com.ll100.leaf.AppTest
import com.ll100.leaf.ui.common.account.SessionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest : AppTest() {
    @Test
    fun withoutAStoredAccountTheLauncherOpensSignIn() {
        assertTrue(launch() is SessionActivity)
    }

    @Test
    fun aSignedInStudentRestartsIntoTheStudentMainScreen() {
        signIn("student_li", "study123")
        assertTrue(launch() is StudentMainActivity)
    }

    @Test
    fun aSignedInTeacherRestartsIntoTheTeacherMainScreenAndThroughMigrationAfterAVersionChange() {
        signIn("teacher_wang", "teach123")
        assertTrue(launch() is TeacherMainActivity)

        // The data was left by another version; the server's record changed meanwhile.
        val migration = app.getSharedPreferences("migration", Context.MODE_PRIVATE)
        // Kept to check that migration writes the current version back.
        val version = migration.getString("migrated_version", null)
        // An older stored version sends the next launch through migration.
        migration.edit().putString("migrated_version", "0.0.1").commit()
        server.state.user("teacher_wang")!!.nickname = "王老师"
        val migrating = launch()
        assertTrue(migrating is MigrationActivity)
        assertTrue(follow(migrating) is TeacherMainActivity)
        // The nickname changed on the server now shows in the stored account, so migration fetched
        // the account again.
        assertEquals("王老师", app.accountManager.accountPref.get()!!.nickname)
        assertEquals(version, migration.getString("migrated_version", null))
    }
}

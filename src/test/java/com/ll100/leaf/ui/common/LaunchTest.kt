package com.ll100.leaf.ui.common

import com.ll100.leaf.AppTest
import com.ll100.leaf.ui.common.account.SessionActivity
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
}

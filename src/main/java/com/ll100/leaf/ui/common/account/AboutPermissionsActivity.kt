/*
 * Shows the client-permissions screen from its layout once the base activity is ready, setting the
 * toolbar title and painting the status bar white.
 */
package com.ll100.leaf.ui.common.account

import android.os.Bundle
import androidx.core.content.ContextCompat
import app.annotation.VersionTag
import com.ll100.bang_english.R
import com.ll100.leaf.base.BaseActivity

@VersionTag(R.layout.activity_app_permissions)
class AboutPermissionsActivity : BaseActivity() {

    override fun onReady(savedInstanceState: Bundle?) {
        super.onReady(savedInstanceState)
        this.setToolbarTitle("客户端权限")
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))
    }
}

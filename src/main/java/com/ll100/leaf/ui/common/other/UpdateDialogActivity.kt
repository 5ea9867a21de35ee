/*
 * Presents a version update as a dialog whose text, link and mode come from
 * VersionBroadcastReceiver extras. The forced flag is read from the intent on each use and
 * controls both the later button and the back key, so a forced upgrade leaves only the update
 * button.
 */
package com.ll100.leaf.ui.common.other

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import app.annotation.VersionTag
import com.ll100.bang_english.R
import com.ll100.leaf.VersionBroadcastReceiver
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.utils.UrlLauncher
import kotterknife.bindView

/**
 * Dialog-styled screen opened by VersionBroadcastReceiver: shows the release notes and opens the
 * download link. A forced upgrade can't be dismissed.
 */
@VersionTag(R.layout.activity_update_dialog)
class UpdateDialogActivity : BaseActivity() {
    val messageTextView: TextView by bindView(R.id.update_message)
    val updateButton: Button by bindView(R.id.update_button)
    val laterButton: Button by bindView(R.id.update_later_button)

    /**
     * Any mode other than MODE_FORCED counts as optional, including a missing extra, which
     * defaults to MODE_OPTIONAL.
     */
    private val forced: Boolean
        get() = intent.getIntExtra(VersionBroadcastReceiver.EXTRA_MODE, VersionBroadcastReceiver.MODE_OPTIONAL) == VersionBroadcastReceiver.MODE_FORCED

    override fun onReady(savedInstanceState: Bundle?) {
        // Keeps a tap outside the dialog from closing it, so only the buttons and, when optional,
        // the back key can dismiss it.
        setFinishOnTouchOutside(false)
        messageTextView.text = intent.getStringExtra(VersionBroadcastReceiver.EXTRA_MESSAGE)
        updateButton.setOnClickListener {
            // Without a URL extra the tap does nothing.
            UrlLauncher.openUrl(this, intent.getStringExtra(VersionBroadcastReceiver.EXTRA_URL) ?: return@setOnClickListener)
        }
        laterButton.visibility = if (forced) View.GONE else View.VISIBLE
        laterButton.setOnClickListener { finish() }
    }

    override fun onBackPressed() {
        if (!forced) {
            super.onBackPressed()
        }
    }
}

/*
 * Shows a progress message and runs the Migrator. On success it uses the stored profile's role to
 * open the student or teacher home, finishes and broadcasts a version update. On error it
 * dismisses the progress and offers a dialog to retry or to log out. Each run's subscription is
 * added to disposables.
 */
package com.ll100.leaf.ui.common

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import app.annotation.VersionTag
import com.ll100.bang_english.R
import com.ll100.leaf.VersionBroadcastReceiver
import com.ll100.leaf.base.BaseActivity
import io.reactivex.functions.Consumer
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.newTask

@VersionTag(R.layout.activity_migration)
class MigrationActivity : BaseActivity() {

  override fun onReady(savedInstanceState: Bundle?) {
    super.onReady(savedInstanceState)

    setStatusBarColor(ContextCompat.getColor(this, R.color.white))

    showProgress("正在更新新版本数据...")


    migrate()
  }

  private fun migrate() {
    val disp = Migrator(client, session).migrate(this).subscribe(
      Consumer<String> { upgradableVersion ->
        val profile = session.accountPref.get()!!
        if (profile.isStudent) {
          if (!preferences.enabled) {
            startActivity(intentFor<StudentMainActivity>().newTask().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
          }
          finish()
          broadcastVersionUpdate()
        } else {
          if (!preferences.enabled) {
            startActivity(intentFor<TeacherMainActivity>().newTask().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
          }
          finish()
          broadcastVersionUpdate()
        }
      },
      Consumer<Throwable> { _ -> dismissDialog();showRetryDialog() })
    // The subscription is added to the activity's disposables, and each retry adds another one.
    disposables.add(disp)

  }

  private fun showRetryDialog() {
    val builder = AlertDialog.Builder(this)
    // The dialog cannot be cancelled, so the user must choose either retry or logout.
    builder.setCancelable(false)
    builder.setTitle("数据迁移失败")
    builder.setMessage("是否要重新迁移")
    builder.setNegativeButton(
      "退出程序"
    ) { dialog, which -> logout() }
    // Retry calls migrate again, which starts a fresh Migrator run and a new subscription.
    builder.setPositiveButton("重新迁移") { dialog, which -> migrate() }
    showAlertDialog(builder)
  }

  fun broadcastVersionUpdate() {
    val intent = Intent()
    intent.action = VersionBroadcastReceiver.ACTION_UPDATE
    intent.setPackage(packageName)
    sendBroadcast(intent)
  }
}

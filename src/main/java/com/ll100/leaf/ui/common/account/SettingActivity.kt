/*
 * onReady sets each switch from its stored value before attaching its listener, and each later
 * change is written at once. Three rows open other screens. Logout runs only after the confirm
 * dialog emits. onResume refreshes the unbind row from the stored account each time the screen
 * returns.
 */
package com.ll100.leaf.ui.common.account

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import app.annotation.VersionTag
import com.ll100.bang_english.R
import com.ll100.leaf.base.AccountActivity
import kotterknife.bindView
import org.jetbrains.anko.intentFor

/**
 * Settings of the app (AppConfig2 and ThemeStore hold them): eye-care overlay, simple mode, the blue
 * theme and the staging server; the permissions explanation, unbinding the phone and logging out.
 */
@VersionTag(R.layout.activity_setting)
class SettingActivity : AccountActivity() {
  val antiBlueLightSwitch: SwitchCompat by bindView(R.id.setting_anti_blue_light_switch)
  val simpleModeSwitch: SwitchCompat by bindView(R.id.setting_simple_mode_switch)
  val themeSwitch: SwitchCompat by bindView(R.id.setting_theme_switch)
  val stagingSwitch: SwitchCompat by bindView(R.id.setting_staging_switch)
  val permissionsTextView: TextView by bindView(R.id.setting_permissions)
  val unbindPhoneTextView: TextView by bindView(R.id.setting_unbind_phone)
  val logoutButton: Button by bindView(R.id.setting_logout_button)

  override fun onReady(savedInstanceState: Bundle?) {
    this.setToolbarTitle("设置")

    // isChecked is set while no listener is attached, so loading the stored value neither writes
    // it back nor toggles the overlay.
    antiBlueLightSwitch.isChecked = preferences.antiBlueLight
    antiBlueLightSwitch.setOnCheckedChangeListener { _, checked ->
      preferences.antiBlueLight = checked
      // Besides storing the flag, the overlay on this screen changes at once.
      nightModeView.setOverlayShown(checked)
    }
    simpleModeSwitch.isChecked = preferences.simpleMode
    simpleModeSwitch.setOnCheckedChangeListener { _, checked -> preferences.simpleMode = checked }
    // The theme applies to screens opened from now on.
    themeSwitch.isChecked = themeSettings.getThemeResId() != null
    themeSwitch.setOnCheckedChangeListener { _, checked -> themeSettings.setThemeName(if (checked) "teacher" else null) }
    // The server address is chosen when the app starts, so a change applies after a restart.
    stagingSwitch.isChecked = preferences.staging
    stagingSwitch.setOnCheckedChangeListener { _, checked ->
      preferences.staging = checked
      showMessage("重新启动应用后生效")
    }

    permissionsTextView.setOnClickListener { startActivity(intentFor<AboutPermissionsActivity>()) }
    unbindPhoneTextView.setOnClickListener { startActivity(intentFor<UnbindPhoneActivity>()) }
    logoutButton.setOnClickListener {
      // logout runs inside the subscriber, so only an emission from confirm triggers it.
      confirm("退出登录", "确定要退出当前账户吗?", "退出", "取消").subscribe { logout() }
    }
  }

  override fun onResume() {
    super.onResume()
    // Unbinding is offered only while a phone is bound; the row updates after UnbindPhoneActivity.
    unbindPhoneTextView.visibility = if (session.accountPref.get()?.phone != null) View.VISIBLE else View.GONE
  }
}

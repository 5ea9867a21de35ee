/*
 * Shows a fixed out-of-date warning, titled as a version notice, through the given activity's
 * showMessage; it keeps no state.
 */
package com.ll100.leaf.ui.common.other

import com.ll100.leaf.base.BaseActivity

/**
 * Warns that the installed version is one the release service marked for a forced upgrade
 * (AppConfig2.shouldShowLegacyWarning).
 */
object CompatibilityChecker {

  fun showLegacyWarning(activity: BaseActivity) {
    activity.showMessage("当前版本已过期, 部分功能可能无法正常使用, 请尽快升级到最新版本", "版本过旧")
  }
}

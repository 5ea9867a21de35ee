/*
 * Shows the reminder only when three checks pass: the account is a student, its city or grade is
 * still null, and the activity is not finishing, so no dialog is built for a screen that is
 * closing. "稍后" passes a null listener, so it only dismisses the dialog.
 */
package com.ll100.leaf.ui.common.school

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.ll100.leaf.account.UserProfile
import com.ll100.leaf.ui.common.account.ProfileActivity
import org.jetbrains.anko.intentFor

/**
 * Reminds a student whose profile has no city or no grade yet to fill them in; "去完善" opens the
 * profile screen, where both are chosen.
 */
object SelectCityGradeDialog {

    fun show(activity: Activity, account: UserProfile) {
        if (!account.isStudent) {
            return
        }
        if (account.primaryCity != null && account.primaryGrade != null) {
            return
        }
        if (activity.isFinishing) {
            return
        }

        AlertDialog.Builder(activity)
            .setTitle("完善资料")
            .setMessage("请设置你所在的城市和年级, 以便为你推荐合适的教材.")
            .setPositiveButton("去完善") { _, _ ->
                activity.startActivity(activity.intentFor<ProfileActivity>())
            }
            .setNegativeButton("稍后", null)
            .show()
    }
}

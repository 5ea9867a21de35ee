/*
 * Shows a membership prompt whose pay button opens an AccountReminderDialog for the activity's
 * current account.
 */
package com.ll100.leaf.ui.common.testable

import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.ll100.bang_english.R
import com.ll100.leaf.account.UserProfile
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.d.reminder.AccountReminderDialog
import kotterknife.bindView

class MemberUnsubscribeView(val userBaseActivity: AccountActivity) : LinearLayout(userBaseActivity) {

    lateinit var account: UserProfile

    init {
        LayoutInflater.from(context).inflate(R.layout.view_member_unsubscribe, this)
    }

    val payButton: TextView by bindView(R.id.vip_pay_button)

    /**
     * The button does nothing until this runs. It loads the account from the activity and passes
     * the given title, which may be null, on to the dialog.
     */
    fun setup(title: String?) {
        account = userBaseActivity.requireAccount()
        payButton.setOnClickListener {
            AccountReminderDialog(userBaseActivity, userBaseActivity.preferences, account, title).show()
        }
    }
}

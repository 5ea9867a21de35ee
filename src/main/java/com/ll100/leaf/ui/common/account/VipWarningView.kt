/*
 * The constructor inflates the bar's layout into this vertical LinearLayout, so the getters find
 * their views among its children, looking them up again on every access. bind only sets the
 * button's listener. Each tap builds a new dialog from the given account, settings and ticket
 * code, passing a null ticket code through as it is.
 */
package com.ll100.leaf.ui.common.account

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import com.ll100.bang_english.R
import com.ll100.leaf.account.UserProfile
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.base.AppConfig2
import com.ll100.leaf.d.reminder.AccountReminderDialog

/**
 * Bar shown above content the student's subscription does not cover. Its button opens
 * AccountReminderDialog for the content's ticket code (asking a parent to subscribe).
 */
class VipWarningView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

  init {
    orientation = VERTICAL
    LayoutInflater.from(context).inflate(R.layout.view_vip_warning, this)
  }

  val dividerView: View get() = findViewById(R.id.vip_warning_divider)
  val actionButton: Button get() = findViewById(R.id.vip_warning_button)

  fun bind(account: UserProfile, preferences: AppConfig2, ticketCode: String?, activity: AccountActivity) {
    actionButton.setOnClickListener {
      AccountReminderDialog(activity, preferences, account, ticketCode).show()
    }
  }
}

/*
 * Lists each subject by name next to the expiry date of the account's matching subscription,
 * formatted with the Chinese date pattern. When no subscription matches, it shows a fixed
 * not-yet-opened label instead.
 */
package com.ll100.leaf.ui.student_me

import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import com.ll100.bang_english.R
import com.ll100.leaf.account.UserProfile
import com.ll100.leaf.model.Subject
import com.ll100.leaf.utils.DateFormatter

class SubjectMemberAdapter(subjects: List<Subject>, account: UserProfile): BaseQuickAdapter<Subject, BaseViewHolder>(R.layout.item_member_info, subjects) {
  private val account = account

  override fun convert(holder: BaseViewHolder, subject: Subject) {
    val subjectText = holder.itemView.findViewById<TextView>(R.id.subject_text)
    val memberDateText = holder.itemView.findViewById<TextView>(R.id.member_date_text)

    subjectText.text = subject.name

    // Uses the first subscription whose ticketCode equals the subject's; any later match is
    // ignored.
    val subscription = account.subscriptions.firstOrNull { it.ticketCode == subject.ticketCode }

    if (subscription != null) {
      memberDateText.text = DateFormatter.formatDate(subscription.expiredOn, DateFormatter.getChineseDatePattern())
    } else {
      memberDateText.text = "尚未开通"
    }
  }
}

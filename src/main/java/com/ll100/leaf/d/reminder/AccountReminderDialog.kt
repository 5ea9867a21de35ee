/*
 * Shows a reminder dialog. If the WECHAT_BIND setting is "true" and the account allows personal
 * purchase, the student can send a notification to a parent; otherwise the dialog shows an
 * unavailable message with only a close button. Sending builds a StudentIntroductionRequest with
 * targetId, runs it through the host activity and reports the outcome on the main thread. The
 * bound views are read only after setContentView in onCreate, and in sendReminder.
 */
package com.ll100.leaf.d.reminder

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import com.google.android.material.button.MaterialButton
import com.ll100.bang_english.R
import com.ll100.leaf.account.UserProfile
import com.ll100.leaf.api.request.StudentIntroductionRequest
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.base.AppConfig2
import com.ll100.leaf.utils.UrlLauncher
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView

class AccountReminderDialog(val baseActivity: AccountActivity, private val settings: AppConfig2, private val account: UserProfile, private val targetId: String?) : AppCompatDialog(baseActivity) {

    val actionButton: MaterialButton by bindView(R.id.reminder_dismiss_button)
    val teachBindTextView: TextView by bindView(R.id.reminder_how)
    val remindContentTextView: TextView by bindView(R.id.reminder_content)
    val remindTitleTextView: TextView by bindView(R.id.reminder_title)
    val ignoreButton: TextView by bindView(R.id.ignore_button)

    /**
     * dismissDialog runs after showProgress on both the success path and the error path. Neither
     * path dismisses this dialog itself.
     */
    private fun sendReminder() {
        baseActivity.showProgress("正在发送通知...")
        baseActivity
                .request(StudentIntroductionRequest().also {
                    it.setPath()
                    it.setTicketCode(targetId)
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    baseActivity.dismissDialog()
                    baseActivity.showMessage("已通知家长")
                }, {
                    baseActivity.dismissDialog()
                    baseActivity.showError(it)
                })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_account_reminder)

        // Back presses and outside touches do not close the dialog, so each branch below gives a
        // button that either dismisses it or acts.
        setCancelable(false)

        // A value other than exactly "true" takes the unavailable branch.
        if (settings.config.getProperty("WECHAT_BIND") == "true" && account.allowPersonalPurchase()) {
            remindTitleTextView.text = "通知家长"
            remindContentTextView.text = "你的家长将收到“乐学堂”公众号的通知，家长操作成功后，你将享受到乐学堂所有特权功能的服务。"
            teachBindTextView.visibility = View.VISIBLE

            actionButton.text = "发送通知"
            ignoreButton.visibility = View.VISIBLE
            ignoreButton.setOnClickListener {
                dismiss()
            }
            actionButton.setOnClickListener { sendReminder() }
        } else {
            remindTitleTextView.text = "无法使用"
            remindContentTextView.text = "该功能暂时无法使用"
            teachBindTextView.visibility = View.GONE
            actionButton.text = "关闭"
            actionButton.setOnClickListener {
                dismiss()
            }
            ignoreButton.visibility = View.GONE
        }

        // This listener is set in both branches, but the text view is visible only in the
        // available branch, where tapping it opens a help article in the browser.
        teachBindTextView.setOnClickListener {
            UrlLauncher.openUrl(baseActivity, "https://help.example/support/solutions/articles/48000657292")
        }
    }
}

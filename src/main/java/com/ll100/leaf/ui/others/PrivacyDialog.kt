/*
 * A dialog that cannot be cancelled and asks the user to accept a privacy policy revision.
 * onCreate keeps the agree button disabled and calls loadContent. loadContent uses the article
 * passed in, or requests the "privacy" page. On success, showPage builds a heading whose article
 * title links to PageActivity, shows the summary, and enables agreeing, which saves the article's
 * revision to the session and dismisses the dialog. On failure, the heading becomes a "重试" link
 * whose RetrySpan runs loadContent again. The ignore button offers to exit the app.
 */
package com.ll100.leaf.ui.others

import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.ll100.bang_english.R
import com.google.android.material.button.MaterialButton
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.client.PageRequest
import com.ll100.leaf.model.Article
import com.ll100.leaf.utils.ColorUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import kotterknife.bindView
import org.jetbrains.anko.intentFor

class PrivacyDialog(val activity: BaseActivity, private var page: Article?) : AlertDialog(activity) {
    val contentHeadTextView: TextView by bindView(R.id.wechat_content)
    val ignoreButton: TextView by bindView(R.id.ignore_button)
    val agreeButton: MaterialButton by bindView(R.id.privacy_agree_button)
    val privacySummaryTextView: TextView by bindView(R.id.privacy_summary)

    /**
     * This span starts PageActivity without a "page" extra, so that activity requests the privacy
     * page itself instead of receiving the article already loaded here.
     */
    inner class PageLinkSpan(private val activity: BaseActivity) : ClickableSpan() {
        override fun onClick(widget: View) {
            activity.startActivity(activity.intentFor<PageActivity>())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_privacy)
        // Back presses and outside touches cannot close the dialog, so the user must either agree
        // or go through the exit prompt.
        setCancelable(false)

        // Without LinkMovementMethod, taps on the ClickableSpans in the heading (the title link
        // and the retry link) would not reach their onClick.
        contentHeadTextView.movementMethod = LinkMovementMethod.getInstance()

        ignoreButton.setOnClickListener {
            AlertDialog.Builder(activity).run {
                setTitle("温馨提示")
                setCancelable(false)
                setMessage("若您不同意本隐私权政策, 很遗憾我们将无法为您提供服务。")
                setPositiveButton("退出应用") { _, _ ->
                    exitApp()
                }
                // "再次查看" closes only the confirmation and leaves the privacy dialog open.
                setNegativeButton("再次查看") { _, _ -> }
                show()
            }
        }

        privacySummaryTextView.visibility = View.GONE
        // Agree stays disabled until showPage runs, so a revision can only be saved after an
        // article has loaded.
        disableAgree()
        loadContent()
    }

    private fun enableAgree() {
        agreeButton.isEnabled = true
        agreeButton.setBackgroundColor(ColorUtils.themePrimaryColor(activity))
    }

    private fun disableAgree() {
        agreeButton.isEnabled = false
        agreeButton.setBackgroundColor(ContextCompat.getColor(activity, R.color.text_color_hint))
    }

    private fun exitApp() {
        // The Handler posts to the current thread's looper. After 500 ms, finishAffinity closes
        // the task's activities and System.exit ends the process.
        Handler().postDelayed({
            activity.finishAffinity()
            System.exit(0)
        }, 500)
    }

    private fun loadContent() {
        contentHeadTextView.text = "正在加载，请稍后...."
        // doFinally dismisses the host activity's progress dialog on both success and error.
        fetchPage().observeOn(AndroidSchedulers.mainThread()).doFinally {
            activity.dismissDialog()
        }.subscribe(Consumer {
            showPage(it)
        }, Consumer {
            disableAgree()

            // On error, the heading reads "加载失败....  " followed by a "重试" span in the theme colour
            // that can be tapped.
            val retryString = SpannableStringBuilder("加载失败....  ")
            val retrySpan = SpannableString("重试")
            retrySpan.setSpan(ForegroundColorSpan(ContextCompat.getColor(activity, R.color.student_theme)), 0, retrySpan.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            retrySpan.setSpan(RetrySpan(), 0, retrySpan.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            retryString.append(retrySpan)

            contentHeadTextView.text = retryString
            privacySummaryTextView.visibility = View.GONE
        })
    }

    private fun fetchPage(): Observable<Article> {
        // The value is copied into a local so the smart cast to non-null works on the mutable
        // property.
        val current = page
        return if (current != null) {
            Observable.just(current)
        } else {
            val request = PageRequest()
            request.initEndpoint()
            request.setSlug("privacy")
            activity.request(request)
        }
    }

    private fun showPage(article: Article) {
        // Keeping the article here means any later fetchPage call reuses it instead of sending a
        // new request.
        page = article

        val text = "感谢您对「${context.resources.getString(R.string.app_name)}」一直以来的信任!\n我们依据最新的监管要求更新了"
        val wechatString = SpannableStringBuilder(text)

        val articleString = SpannableString("《${article.title}》")
        articleString.setSpan(ForegroundColorSpan(ContextCompat.getColor(activity, R.color.student_theme)), 0, articleString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        articleString.setSpan(PageLinkSpan(activity), 0, articleString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        wechatString.append(articleString)
        wechatString.append(", 特向您说明如下：")

        contentHeadTextView.text = wechatString
        privacySummaryTextView.visibility = View.VISIBLE
        // When summary is null, the fallback text points the user to the title link, for example
        // "请点击《Title》查看详情".
        privacySummaryTextView.text = article.summary ?: "请点击《${article.title}》查看详情"

        enableAgree()
        agreeButton.setOnClickListener {
            // The article's revision is saved before dismissing, so acceptance is recorded only
            // for the revision that was shown.
            activity.session.acceptPrivacyRevisionPref.set(article.revision)
            dismiss()
        }
    }

    /**
     * This is an inner class so it can call loadContent. While page is still null, each tap sends
     * a new request.
     */
    inner class RetrySpan : ClickableSpan() {
        override fun onClick(widget: View) {
            loadContent()
        }
    }
}

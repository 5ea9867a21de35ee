/*
 * Shows one unread, available modal announcement as a non-cancelable dialog and reports it as
 * read. acknowledge builds a notice list request limited to one result and runs it through the
 * activity. On the main thread it opens a dialog for the first result or shows the error. The
 * dialog fills its views in onCreate. Dismissing it, or following its link when one exists, first
 * sends a mark-as-read request whose result is ignored and whose error is shown.
 */
package com.ll100.leaf.ui.common.widget

import android.app.AlertDialog
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.ll100.bang_english.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.NoticeList
import com.ll100.leaf.client.NoticeMarkAsRead
import com.ll100.leaf.model.Announcement
import com.ll100.leaf.utils.DateFormatter
import com.ll100.leaf.utils.UrlLauncher
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer

class NoticeDialog(
  val userBaseActivity: AccountActivity,
  val notice: Announcement
): AlertDialog(userBaseActivity) {

  /**
   * Each view property calls findViewById on every access, so these work only after setContentView
   * in onCreate.
   */
  val titleTextView: TextView
    get() = findViewById(R.id.notice_dialog_title)

  val publishNameTextView: TextView
    get() = findViewById(R.id.dialog_publish_name)

  val publishTimeTextView: TextView
    get() = findViewById(R.id.dialog_publish_time)

  val contentTextView: TextView
    get() = findViewById(R.id.notice_dialog_content)

  val dismissButton: Button
    get() = findViewById(R.id.notice_dialog_dismiss_button)

  val leaveForButton: Button
    get() = findViewById(R.id.notice_dialog_go_button)

  /**
   * Discards the mark-as-read response, because only failures are reported.
   */
  private object NoopConsumer: Consumer<String> {
      override fun accept(result: String) {}
  }

  companion object Companion {
    fun acknowledge(activity: AccountActivity) {
      val request = NoticeList().also {
        it.endpoint()
        it.filterUnreaded()
        it.filterAvailable()
        it.filterModal()
        it.addChannels()
        // A limit of 1 means at most one dialog appears per acknowledge call.
        it.setLimit(1)
      }

      // Switching to the main thread is needed because both callbacks touch UI, either creating a
      // dialog or showing an error.
      activity.request(request)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
          ShowNoticesCallback(activity),
          ShowNoticesErrorCallback(activity)
        )
    }

    private class ShowNoticesCallback(private val activity: AccountActivity): Consumer<ArrayList<Announcement>> {
      override fun accept(list: ArrayList<Announcement>) {
        // An empty list means nothing is pending, so no dialog opens.
        if (list.isNotEmpty()) {
          NoticeDialog(activity, list.first()).show()
        }
      }
    }

    private class ShowNoticesErrorCallback(private val activity: AccountActivity): Consumer<Throwable> {
      override fun accept(throwable: Throwable) {
        activity.showError(throwable)
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.dialog_notice)
    // Back presses and outside taps cannot close it, so it closes only through the buttons, which
    // mark it as read.
    setCancelable(false)

    titleTextView.text = notice.title
    publishNameTextView.text = notice.publisherName
    publishTimeTextView.text = DateFormatter.formatDateChina(notice.publishedAt, DateFormatter.getDateTimePattern())
    contentTextView.text = notice.content
    contentTextView.movementMethod = ScrollingMovementMethod.getInstance()

    dismissButton.setOnClickListener {
      markNoticeAsRead()
      dismiss()
    }

    // The go button gets a listener and is made visible only for a non-blank url. Otherwise it
    // keeps whatever visibility the layout gives it.
    if (!notice.url.isNullOrBlank()) {
      leaveForButton.visibility = View.VISIBLE
      leaveForButton.setOnClickListener {

        // The read mark is sent before the url opens, so it goes out even though the dialog closes
        // right after.
        markNoticeAsRead()

        UrlLauncher.openUrl(userBaseActivity, notice.url!!)
        dismiss()
      }
    }
  }

  private fun markNoticeAsRead() {
    val request = NoticeMarkAsRead()
    request.initEndpoint()
    request.setNotice(notice)
    userBaseActivity.request(request)
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(NoopConsumer, object : Consumer<Throwable> {
          override fun accept(error: Throwable) {
            userBaseActivity.showError(error)
          }
        }
      )
  }
}

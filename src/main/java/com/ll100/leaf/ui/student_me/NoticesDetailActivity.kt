/*
 * Shows one notice, taken from the "notice" intent extra or, when that extra is absent, fetched by
 * the "noticeId" extra. onReady reads the extras and calls fetchNotice, whose result reaches
 * renderNotice on the main thread. renderNotice stores the notice, fills the views and sends a
 * mark-as-read request. For a teacher with a class and an unexpired notice, it also adds an edit
 * action. Results flow back to the caller: backing out reports the notice id, and a finished edit
 * passes the edited notice on and closes this screen.
 */
package com.ll100.leaf.ui.student_me

import app.annotation.VersionTag
import android.content.Intent
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ll100.bang_english.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.NoticeDetail
import com.ll100.leaf.client.NoticeMarkAsRead
import com.ll100.leaf.model.Announcement
import com.ll100.leaf.model.SchoolClass
import com.ll100.leaf.ui.teacher_clazz.EditNoticeActivity
import com.ll100.leaf.utils.DateFormatter
import com.ll100.leaf.utils.UrlLauncher
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import kotterknife.bindView
import org.jetbrains.anko.intentFor

@VersionTag(R.layout.activity_broadcast_detail)
class NoticesDetailActivity : AccountActivity() {

    val publishedOnTextView: TextView by bindView(R.id.broadcast_detail_date)
    val contentTextView: TextView by bindView(R.id.broadcast_detail_content)
    val creatorName: TextView by bindView(R.id.broadcast_detail_people)
    val gotoTextView: TextView by bindView(R.id.notice_go_text)

    private var notice: Announcement? = null
    var clazz: SchoolClass? = null
    private var noticeId: Long = 0

    companion object {
        /**
         * The value 104 serves as the request code that starts the edit screen. It is also the
         * result code expected back from that screen, and the code this screen then forwards to
         * its own caller.
         */
        var resultCode = 104
        // Result code of a deleted notice; the "me" tabs reload on it.
        const val DELETE = 109
        fun getEditRequestCode(): Int {
            return resultCode
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Matching is on the result code, not the request code, so any other result, such as a
        // cancelled edit, leaves this screen open.
        if (resultCode == NoticesDetailActivity.resultCode) {
            val notice = data?.getSerializableExtra("notice") as Announcement
            var intent = Intent()
            intent.putExtra("notice", notice)
            // The edited notice is passed on under the same code, so NoticesListActivity can
            // replace its copy by id.
            setResult(NoticesDetailActivity.resultCode, intent)
            finish()
        }
    }

    override fun onBackPressed() {
        var intent = Intent()
        // The notice is set by the intent extra or by renderNotice; backing out before the fetch
        // completes with no notice passed in reports the id from the intent instead.
        intent.putExtra("noticeId", notice?.id ?: noticeId)
        // NoticesListActivity matches this code and marks the notice with the returned id as read
        // in its own list.
        setResult(MainContainerFragment.getNoticeRequestCode(), intent)
        super.onBackPressed()
    }

    override fun onReady(savedInstanceState: Bundle?) {
        super.onReady(savedInstanceState)

        notice = intent.getSerializableExtra("notice") as Announcement?
        clazz = intent.getSerializableExtra("clazz") as SchoolClass?
        noticeId = intent.getLongExtra("noticeId", 0)

        setStatusBarColor(ContextCompat.getColor(this, R.color.white))

        contentTextView.movementMethod = ScrollingMovementMethod.getInstance()

        // A failed fetch goes to showError, and the views stay unfilled.
        fetchNotice()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { notice -> renderNotice(notice) },
                Consumer { error -> showError(error) })
    }

    private fun renderNotice(notice: Announcement) {
        this.notice = notice

        setToolbarTitle(notice.title)

        publishedOnTextView.text = DateFormatter.formatDate(notice.publishedAt, DateFormatter.getDatePattern())

        contentTextView.text = notice.content
        creatorName.text = notice.publisherName
        // The link row is shown only for a non-blank url. The else branch hides it, so a missing
        // or blank url leaves nothing to tap.
        if (notice.url != null && notice.url!!.isNotBlank()) {
            gotoTextView.visibility = View.VISIBLE
            gotoTextView.setOnClickListener {
                UrlLauncher.openUrl(this, notice.url!!)
            }
        } else {
            gotoTextView.visibility = View.GONE
        }

        // Marks the notice as read; the response is ignored.
        val request = NoticeMarkAsRead()
        request.initEndpoint()
        request.setNotice(notice)
        request(request)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<String> { }, Consumer { error -> showError(error) })

        // The edit action needs a teacher account, an unexpired notice and a non-null class,
        // because the edit screen is given both the notice and the class.
        if (requireAccount().isTeacher && !notice.isExpired && clazz != null) {
            setMenuAction("编辑", View.OnClickListener {
                var intent = intentFor<EditNoticeActivity>("notice" to notice, "clazz" to clazz)
                startActivityForResult(intent, NoticesDetailActivity.getEditRequestCode())
            })
        }
    }

    private fun fetchNotice(): Observable<Announcement> {
        val notice = this.notice
        if (notice != null) {
            return Observable.just(notice)
        } else {
            var request = NoticeDetail()
            request.initEndpoint()
            request.setNoticeId(noticeId)
            return request<Announcement>(request)
        }
    }
}

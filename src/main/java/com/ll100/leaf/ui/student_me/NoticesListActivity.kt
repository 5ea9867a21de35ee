/*
 * Lists notices in a pull-to-refresh list and opens a detail screen for the tapped notice. onReady
 * reads the optional class, then posts a first refresh that shows the spinner and loads the
 * notices. Each load replaces the list and rebuilds the adapter. Results from the detail, edit and
 * class screens update the in-memory list, which is then re-bound, so changes show without a new
 * fetch.
 */
package com.ll100.leaf.ui.student_me

import app.annotation.VersionTag
import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_english.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.NoticeList
import com.ll100.leaf.model.Announcement
import com.ll100.leaf.model.SchoolClass
import com.ll100.leaf.ui.common.school.ClazzActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import kotterknife.bindView
import org.jetbrains.anko.intentFor

@VersionTag(R.layout.activity_broadcast_list)
class NoticesListActivity : AccountActivity(), SwipeRefreshLayout.OnRefreshListener {
    val noticesRecycle: RecyclerView by bindView(R.id.broadcast_list_recycle)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_to_refresh_layout)
    private var notices: MutableList<Announcement> = mutableListOf()
    private var clazz: SchoolClass? = null

    private fun setupRecycler() {
        // A new adapter is built on each call, so the recycler always shows the current notices
        // object, which setNotices swaps out.
        val adapter = NoticeAdapter(notices, this, { notice -> startNoticeDetail(notice) })
        noticesRecycle.layoutManager = LinearLayoutManager(this)
        noticesRecycle.adapter = adapter
    }

    override fun onRefresh() {
        val request = NoticeList()
        request.endpoint()
        request.addChannels()
        request<ArrayList<Announcement>>(request)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnTerminate { swipeRefreshLayout.isRefreshing = false }
            .subscribe(Consumer { items ->
                setNotices(items)
            }, Consumer {
                val error = it
                showError(error)
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Each result code is checked on its own. A returning detail screen supplies the id of the
        // viewed notice, and that entry is marked read.
        if (resultCode == MainContainerFragment.getNoticeRequestCode()) {
            val id = data!!.getLongExtra("noticeId", 0)
            val notice = notices.find { notice -> notice.id == id }
            notice!!.readed = true
        }
        if (resultCode == NoticesDetailActivity.getEditRequestCode()) {
            val notice = data!!.getSerializableExtra("notice") as Announcement
            val originalNotice = notices.find { nt -> nt.id == notice.id }

            // The edited notice replaces the entry with the same id and keeps its position in the
            // list.
            notices[notices.indexOf(originalNotice)] = notice
        }
        if (resultCode == ClazzActivity.noticeResultCode) {
            val notice = data!!.getSerializableExtra("notice") as Announcement
            // A notice created from the class screen is added at the end of the list.
            notices.add(notice)
        }
        setupRecycler()
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // Reports back with the notice code and no data.
        setResult(MainContainerFragment.getNoticeRequestCode())
        super.onBackPressed()
    }

    override fun onReady(savedInstanceState: Bundle?) {
        super.onReady(savedInstanceState)
        setToolbarTitle("通知列表")

        clazz = intent.getSerializableExtra("clazz") as SchoolClass?
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))
        swipeRefreshLayout.setOnRefreshListener(this)
        // Posting defers the first refresh until the layout is attached, so the spinner can be
        // shown before the load starts.
        swipeRefreshLayout.post(object : Runnable {
            override fun run() {
                swipeRefreshLayout.isRefreshing = true
                onRefresh()
            }
        })
    }

    private fun setNotices(notices: ArrayList<Announcement>) {
        this.notices = notices
        setupRecycler()
    }

    private fun startNoticeDetail(notice: Announcement) {
        startActivityForResult(intentFor<NoticesDetailActivity>("notice" to notice, "clazz" to clazz), MainContainerFragment.getNoticeRequestCode())
    }
}

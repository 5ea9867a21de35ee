/*
 * Loads the subject's editions with schooling off, then the textbooks of those editions, and shows
 * both in a grouped list; a tap returns the chosen book to the activity. The first load starts
 * from setupViews, and a swipe runs the same chain again through onRefresh. The editions field is
 * refilled as a side effect inside the chain, before the textbooks arrive. showSchoolbooks then
 * hands both lists to a newly built adapter. doFinally stops the refresh spinner on success or
 * error.
 */
package com.ll100.leaf.ui.common.courseware

import android.app.Activity
import android.content.Intent
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.annotation.VersionTag
import com.ll100.bang_english.R
import com.ll100.leaf.client.EditionListRequest
import com.ll100.leaf.client.SchoolbookListRequest
import com.ll100.leaf.model.Edition
import com.ll100.leaf.model.Textbook as Schoolbook
import com.ll100.leaf.model.Subject
import com.ll100.leaf.ui.common.BaseFragment
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.jetbrains.anko.bundleOf

@VersionTag(R.layout.fragment_schoolbook_other)
class SchoolbookSelectFragment2: BaseFragment(), SwipeRefreshLayout.OnRefreshListener {
    companion object {
        /**
         * Both values are required; setupViews casts them back without null checks.
         */
        fun newInstance (schoolbook: Schoolbook, subject: Subject): SchoolbookSelectFragment2 {
            val fragment = SchoolbookSelectFragment2()
            fragment.arguments = bundleOf("schoolbook" to schoolbook, "subject" to subject)
            return fragment
        }
    }

    private var schoolbook: Schoolbook? = null
    private var initialSchoolbook: Schoolbook? = null
    private var subject: Subject? = null
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.schoolbook_other_refresh)
    val recyclerView: RecyclerView by bindView(R.id.fragment_schoolbook_other_recycler)
    private val textbooks = arrayListOf<Schoolbook>()
    private val editions = arrayListOf<Edition>()

    override fun onRefresh() {
        loadSchoolbooks()
    }
    override fun setupViews() {
        schoolbook = arguments!!.getSerializable("schoolbook") as Schoolbook
        // The passed-in instance is kept unchanged so selectSchoolbook can later test identity
        // against it.
        initialSchoolbook = schoolbook
        subject = arguments!!.getSerializable("subject") as Subject
        recyclerView.layoutManager = LinearLayoutManager(activity)

        // Posting defers the spinner and the first load until the layout has been attached.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            loadSchoolbooks()
        }
        swipeRefreshLayout.setOnRefreshListener(this)
    }
    private fun showSchoolbooks (textbooks: List<Schoolbook>) {
        this.textbooks.clear()
        this.textbooks.addAll(textbooks)
        // A new adapter is built on every load; initialSchoolbook!! holds because setupViews set
        // it before any load could start.
        recyclerView.adapter = SchoolbookGroupAdapter(editions, textbooks, { selectSchoolbook(it)}, initialSchoolbook!!, userBaseActivity)
    }
    private fun updateEditions(editions: List<Edition>) {
        this.editions.clear()
        this.editions.addAll(editions)
    }
    private fun loadSchoolbooks () {
        requestSchoolbooks()
                .subscribe({ showSchoolbooks(it) }, { userBaseActivity.showError(it) })
    }
    /**
     * With no editions, an empty list is emitted without a second request, so the shown rows are
     * cleared.
     */
    private fun requestSchoolbooks () = userBaseActivity.request(EditionListRequest().apply { prepare(); schooling = false; this.subject = this@SchoolbookSelectFragment2.subject!! })
            .flatMap {
                editions ->
                updateEditions(editions)
                when {
                    editions.isNotEmpty() -> userBaseActivity.request(SchoolbookListRequest().apply { prepare(); setEditions(editions); setSubject(this@SchoolbookSelectFragment2.subject!!) })
                    else -> Observable.just(arrayListOf<Schoolbook>())
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { swipeRefreshLayout.isRefreshing = false}

    private fun selectSchoolbook (schoolbook: Schoolbook) {
        this.schoolbook = schoolbook

        // Only the very instance passed in counts as unchanged
        if (this.schoolbook === initialSchoolbook) {
            userBaseActivity.setResult(Activity.RESULT_CANCELED)
        } else {
            // The result carries the picked schoolbook and the unchanged subject.
            val data = Intent()
            data.putExtra("schoolbook", this.schoolbook)
            data.putExtra("subject", subject)
            userBaseActivity.setResult(Activity.RESULT_OK, data)
        }

        userBaseActivity.finish()
    }
}

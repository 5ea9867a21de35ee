/*
 * onReady reads the extras, wires refresh and publish, shows the starting selection count, then
 * posts the first refresh. onRefresh loads the textbook's coursewares (narrowed by filter when one
 * was given) and the class's homeworks for this textbook together. Only when both succeed does it
 * call renderCoursewares, and a failure in either shows an error. choseCoursewares is one list
 * shared by reference with the fragments and adapters, which change it directly.
 * updateChoseCoursewares and refreshSummary are how those lists report a new selection back.
 */
package com.ll100.leaf.ui.teacher_homework

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.leaf.account.Clazz
import com.ll100.leaf.account.Courseware
import com.ll100.leaf.account.Courseware2
import com.ll100.leaf.account.CoursewareKey
import com.ll100.leaf.account.Schoolbook
import com.ll100.leaf.account.Textbook
import com.ll100.leaf.api.request.CoursewareListRequest
import com.ll100.leaf.api.request.TeacherHomeworksRequest
import com.ll100.leaf.base.AccountActivity
import com.ll100.bang_english.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import kotterknife.bindView

/**
 * Base of the screens that pick coursewares of one textbook for publishing (extras "clazz",
 * "schoolbook", "textbook", "choseCoursewares", "filter"). Subclasses lay out the coursewares;
 * this keeps the selection, its summary, and hands the whole selection back as RESULT_OK with
 * "choseCoursewares" when the publish button or back is pressed. Pull to refresh reloads.
 */
abstract class PublishTextbookContainerActivity : AccountActivity(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * clazz, schoolbook and textbook are set from extras in onReady. Reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var clazz: Clazz
    lateinit var schoolbook: Schoolbook
    lateinit var textbook: Textbook
    /**
     * Null means no filter is sent with the courseware request.
     */
    var filter: String? = null
        private set
    /**
     * The list object is never replaced, only cleared and refilled, because other lists hold a
     * reference to this same instance.
     */
    val choseCoursewares = ArrayList<CoursewareKey>()

    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.publish_textbook_swipe_layout)
    val summaryTextView: TextView by bindView(R.id.publish_textbook_summary)
    val publishButton: Button by bindView(R.id.publish_textbook_confirm)

    override fun onReady(savedInstanceState: Bundle?) {
        super.onReady(savedInstanceState)
        clazz = intent.getSerializableExtra("clazz") as Clazz
        schoolbook = intent.getSerializableExtra("schoolbook") as Schoolbook
        textbook = intent.getSerializableExtra("textbook") as Textbook
        filter = intent.getStringExtra("filter")
        @Suppress("UNCHECKED_CAST")
        (intent.getSerializableExtra("choseCoursewares") as? List<CoursewareKey>)?.let { choseCoursewares.addAll(it) }
        setToolbarTitle(textbook.name)

        swipeRefreshLayout.setOnRefreshListener(this)
        publishButton.setOnClickListener { finishWithSelection() }
        // The count reflects the passed-in selection before any data loads.
        refreshSummary(choseCoursewares)
        // Posted so the spinner shows once the layout is ready. Setting isRefreshing from code
        // does not invoke the refresh listener, so onRefresh is called by hand.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    override fun onRefresh() {
        // zip emits a single pair only after both requests emit, and an error from either goes to
        // showError. Results are observed on the main thread because renderCoursewares touches
        // views, and doFinally stops the spinner on success and on error alike.
        Observable.zip(fetchCoursewares(), fetchHomeworks(), BiFunction<ArrayList<Courseware>, ArrayList<Courseware2>, Pair<ArrayList<Courseware>, ArrayList<Courseware2>>> { coursewares, homeworks ->
            Pair(coursewares, homeworks)
        })
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { swipeRefreshLayout.isRefreshing = false }
            .subscribe({ (coursewares, homeworks) -> renderCoursewares(coursewares, homeworks) }, { showError(it) })
    }

    /**
     * Shows the textbook's coursewares; homeworks are the ones already published to the class
     * from this textbook, which the lists mark.
     */
    protected abstract fun renderCoursewares(coursewares: ArrayList<Courseware>, homeworks: ArrayList<Courseware2>)

    private fun fetchCoursewares(): Observable<ArrayList<Courseware>> {
        val request = CoursewareListRequest()
        request.initEndpoint()
        request.setTextbookId(textbook.id)
        // The filter is only set when one was passed in.
        filter?.let { request.setFilter(it) }
        return request(request)
    }

    private fun fetchHomeworks(): Observable<ArrayList<Courseware2>> {
        val request = TeacherHomeworksRequest()
        request.initEndpoint()
        request.setClazzId(clazz.id)
        request.setTextbookId(textbook.id)
        // Homeworks are limited to this class and this textbook, which is what lets the lists mark
        // already published coursewares.
        return request(request)
    }

    /**
     * The lists may hand back this very list after changing it, so it is only refilled from a
     * different one.
     */
    fun updateChoseCoursewares(selected: ArrayList<CoursewareKey>) {
        // Identity check. If selected were choseCoursewares itself, clear would empty it before
        // addAll could copy anything back.
        if (selected !== choseCoursewares) {
            // Snapshots selected before the shared list is cleared.
            val copy = ArrayList(selected)
            choseCoursewares.clear()
            choseCoursewares.addAll(copy)
        }
    }

    fun refreshSummary(selected: List<CoursewareKey>) {
        // Shows only the count, e.g. three keys give "已选择 3 个课件".
        summaryTextView.text = "已选择 ${selected.size} 个课件"
    }

    private fun finishWithSelection() {
        val result = Intent()
        // A copy goes into the Intent so the result is a separate list from the live shared one.
        result.putExtra("choseCoursewares", ArrayList(choseCoursewares))
        setResult(Activity.RESULT_OK, result)
        finish()
    }

    /**
     * Back returns the selection as RESULT_OK exactly like the publish button, so there is no
     * cancel result from this screen.
     */
    override fun onBackPressed() {
        finishWithSelection()
    }
}

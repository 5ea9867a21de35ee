/*
 * Shows a teacher's current class and schoolbook, with that schoolbook's textbooks split into
 * grouped and ungrouped lists and an optional banner. A refresh first makes sure a teachership is
 * chosen, then uses the schoolbook it already has or fetches one. applySchoolbook then loads
 * banner posters and textbooks together and redraws the views. Picking another class or schoolbook
 * in a child activity comes back through onActivityResult and enters the same applySchoolbook
 * path. The fields teachership, clazz and schoolbook are shared state: the fetchers and
 * openTextbook dereference them with !!, so they must be set before those run.
 */
package com.ll100.leaf.ui.teacher_study

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.annotation.VersionTag
import com.bumptech.glide.Glide
import com.damnhandy.uri.template.UriTemplate
import com.jakewharton.rxbinding3.view.clicks
import com.ll100.bang_english.R
import com.ll100.leaf.client.LeafException
import com.ll100.leaf.client.SchoolbookSpreads
import com.ll100.leaf.model.Poster
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.courseware.SchoolbookV3Activity
import com.ll100.leaf.ui.common.testable.addTo
import com.ll100.leaf.ui.common.widget.CustomSwipeToRefresh
import com.ll100.leaf.utils.UrlLauncher
import com.ll100.leaf.api.request.TeachershipSchoolbookRequest2
import com.ll100.leaf.api.request.TextbookListRequest
import com.ll100.leaf.account.Clazz
import com.ll100.leaf.account.Schoolbook
import com.ll100.leaf.account.Teachership
import com.ll100.leaf.account.Textbook
import kotterknife.bindView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import org.jetbrains.anko.intentFor

@VersionTag(R.layout.fragment_teacher_study)
class TeacherStudyFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Always copied from the chosen teachership's clazz, and null until ensureTeachership or
     * selectTeachership has run.
     */
    var clazz: Clazz? = null
    var teachership: Teachership? = null
    /**
     * Null until the first applySchoolbook; once set, onRefresh reuses it instead of fetching
     * again.
     */
    var schoolbook: Schoolbook? = null

    /**
     * Filled by ensureTeachership; selectTeachership looks up the switched-to teachership here by
     * id.
     */
    private val teacherships = arrayListOf<Teachership>()

    /**
     * Passed to getOrRequest while onRefresh builds its chain, so only the first refresh posted
     * from setupViews uses true.
     */
    var forceRefresh = true

    /**
     * Both textbook lists are cleared and refilled by every loadData, split on whether grouping is
     * null.
     */
    val groupedTextbooks = mutableListOf<Textbook>()
    val ungroupedTextbooks = mutableListOf<Textbook>()

    /**
     * Only the first poster is ever displayed.
     */
    var spreads = arrayListOf<Poster>()

    /**
     * Holds the loadData subscriptions so onDestroy can clear them.
     */
    private val disposables = CompositeDisposable()

    val swipeRefreshLayout: CustomSwipeToRefresh by bindView(R.id.study_unit_swipe_layout)
    val moreLayout: LinearLayout by bindView(R.id.study_unit_more_layout)
    val moreRecycleView: RecyclerView by bindView(R.id.study_unit_more_recycle)
    val groupingRecycleView: RecyclerView by bindView(R.id.teacher_study_group_recycle)
    val bannerImage: ImageView by bindView(R.id.study_spread_banner)
    val clazzNameTextView: TextView by bindView(R.id.clazz_name_text)
    val schoolbookNameTextView: TextView by bindView(R.id.schoolbook_name_text)
    val changeSchoolbookTextView: TextView by bindView(R.id.change_schoolbook_text)
    val switchClazzTextView: TextView by bindView(R.id.switch_clazz_text)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The result is routed by result code alone, not by request code: RESULT_OK carries a
        // "schoolbook" extra, and switchedResultCode carries a teachership id.
        if (resultCode == Activity.RESULT_OK) {
            val schoolbook = data!!.getSerializableExtra("schoolbook") as Schoolbook
            this.applySchoolbook(schoolbook)
        }

        if (resultCode == SwitchClazzActivity.switchedResultCode) {
            this.selectTeachership(data)
        }
    }

    override fun onDestroy() {
        this.disposables.clear()
        super.onDestroy()
    }

    override fun setupViews() {
        this.rootView?.setBackgroundColor(Color.parseColor("#8F8F8F"))

        swipeRefreshLayout.setOnRefreshListener(this)

        // Posting defers the first refresh until the layout has been attached. forceRefresh is
        // reset only after onRefresh has already passed true to getOrRequest.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
            forceRefresh = false
        }

        switchClazzTextView.setOnClickListener {
            // Passes the current clazz id, which may be null. The answer comes back through
            // onActivityResult as switchedResultCode.
            startActivityForResult(
                userBaseActivity.intentFor<SwitchClazzActivity>("clazzId" to clazz?.id),
                2
            )
        }

        changeSchoolbookTextView.setOnClickListener { openSchoolbook() }
    }

    override fun onRefresh() {
        // Once a teachership is set, this reuses the current schoolbook if one exists and
        // otherwise requests the teachership's schoolbook.
        val action = ensureTeachership().flatMap {
            schoolbook?.let { schoolbook ->
                Observable.just(schoolbook)
            } ?: fetchSchoolbook()
        }

        // Any failure in the chain, including the "no class" LeafException from ensureTeachership,
        // ends up in showError.
        showLoadingWhile(action).observeOn(AndroidSchedulers.mainThread()).subscribe({
            applySchoolbook(it)
        }, {
            userBaseActivity.showError(it)
        })
    }

    private fun selectTeachership(intent: Intent?) {
        // A missing extra gives id 0. If no cached teachership matches, find returns null and the
        // !! below throws.
        val teachershipId = intent!!.getLongExtra("teachershipId", 0)
        this.teachership = this.teacherships.find { it.id == teachershipId }
        this.clazz = teachership!!.clazz

        fetchSchoolbook().observeOn(AndroidSchedulers.mainThread()).subscribe({
            applySchoolbook(it)
        }, {
            userBaseActivity.showError(it)
        })
    }

    private fun applySchoolbook(schoolbook: Schoolbook) {
        schoolbookNameTextView.text = schoolbook.fullname
        // This must be assigned before loadData, because fetchSpreads and fetchTextbooks read
        // schoolbook!!.id.
        this.schoolbook = schoolbook

        userBaseActivity.session.selectedSchoolbookIdsCache.putValue("DEFAULT", schoolbook.id)
        // The id is stored both as the default and per subject, for example subjectId 3 is stored
        // under "SUBJECT-3".
        userBaseActivity.session.selectedSchoolbookIdsCache.putValue("SUBJECT-${schoolbook.subjectId}", schoolbook.id)

        loadData()

        // Reads the class name from teachership, so a teachership must already be chosen.
        clazzNameTextView.text = teachership!!.clazz.fullname
    }

    private fun loadData() {
        // The lists are cleared right away, so they stay empty until both requests succeed.
        groupedTextbooks.clear()
        ungroupedTextbooks.clear()

        // zip waits for both requests to emit. The combiner sorts the textbooks and keeps the
        // posters, and its "OK" result is only a completion signal that the subscriber ignores.
        val disposable = Observable.zip<ArrayList<Poster>, ArrayList<Textbook>, Any>(
            fetchSpreads(),
            fetchTextbooks(),
            { spreads, textbooks ->
                for (textbook in textbooks) {
                    if (textbook.grouping != null) {
                        groupedTextbooks.add(textbook)
                    } else {
                        ungroupedTextbooks.add(textbook)
                    }
                }

                this.spreads = spreads

                "OK"
            }
        ).observeOn(AndroidSchedulers.mainThread()).subscribe({
            updateViews()
        }, {
            userBaseActivity.showError(it)
        })

        disposable.addTo(disposables)
    }

    private fun updateViews() {
        // An empty list hides its section entirely rather than showing an empty list.
        if (ungroupedTextbooks.isEmpty()) {
            moreLayout.visibility = View.GONE
        } else {
            moreLayout.visibility = View.VISIBLE
            showUngroupedTextbooks(ungroupedTextbooks)
        }

        if (groupedTextbooks.isEmpty()) {
            groupingRecycleView.visibility = View.GONE
        } else {
            groupingRecycleView.visibility = View.VISIBLE
            // groupBy keeps keys in first-seen order; for example, textbooks grouped A, B, A give
            // A to [1st, 3rd] and B to [2nd].
            val texetbooks = groupedTextbooks.groupBy { textbook ->
                textbook.grouping ?: "其它"
            }
            showGroupedTextbooks(texetbooks)
        }

        if (spreads.isEmpty()) {
            bannerImage.visibility = View.GONE
        } else {
            bannerImage.visibility = View.VISIBLE
            val spread = this.spreads.first()
            Glide.with(userBaseActivity)
                .load(spread.posterUrl).into(bannerImage)

            // The poster URL is treated as a URI template, and its schoolbook and clazz variables
            // are filled with the current ids before it is opened.
            bannerImage.clicks().subscribe {
                val variables = hashMapOf<String, Any>(
                    "schoolbook" to schoolbook!!.id,
                    "clazz" to clazz!!.id
                )
                val url = UriTemplate.fromTemplate(spread.url).set(variables).expand()
                UrlLauncher.openUrl(userBaseActivity, url)
            }
        }
    }

    /**
     * Emits true once a teachership is chosen. The first cached teachership becomes the default,
     * and an empty list fails with LeafException.
     */
    fun ensureTeachership(): Observable<Boolean> {
        return if (teachership != null) {
            Observable.just(true)
        } else {
            userBaseActivity.session.teachershipsV3Cache.getOrRequest(forceRefresh)
                .flatMap {
                    this@TeacherStudyFragment.teacherships.clear()
                    this@TeacherStudyFragment.teacherships.addAll(it)
                    Observable.just(it.firstOrNull() ?: throw LeafException("教师未加入班级"))
                }
                .map {
                    this@TeacherStudyFragment.teachership = it
                    this@TeacherStudyFragment.clazz = this@TeacherStudyFragment.teachership!!.clazz
                    true
                }
        }
    }

    /**
     * Depends on teachership having been set by ensureTeachership or selectTeachership.
     */
    private fun fetchSchoolbook(): Observable<Schoolbook> {
        return userBaseActivity.request(
            TeachershipSchoolbookRequest2().apply {
                this.initEndpoint()
                this.setTeachershipId(teachership!!.id)
            }
        )
    }

    /**
     * Requests only the posters placed at the "teacher_banner" position for the current
     * schoolbook.
     */
    private fun fetchSpreads(): Observable<ArrayList<Poster>> {
        return userBaseActivity.request(
            SchoolbookSpreads().apply {
                this.withEndpoint()
                this.withSchoolbookId(schoolbook!!.id)
                this.withPosition("teacher_banner")
            }
        )
    }

    private fun fetchTextbooks(): Observable<ArrayList<Textbook>> {
        return userBaseActivity.request(
            TextbookListRequest().apply {
                this.setPath()
                this.setSchoolbookId(schoolbook!!.id)
            }
        )
    }


    private fun showGroupedTextbooks(texetbooks: Map<String, List<Textbook>>) {
        // Each call installs a new layout manager and adapter; a tapped textbook goes to
        // openTextbook.
        groupingRecycleView.layoutManager =
            LinearLayoutManager(userBaseActivity, LinearLayoutManager.VERTICAL, false)

        val adapter = GroupedTextbookAdapter(texetbooks, userBaseActivity) {
            openTextbook(it)
        }
        groupingRecycleView.adapter = adapter;
    }

    private fun showUngroupedTextbooks(textbooks: List<Textbook>) {
        moreRecycleView.layoutManager =
            LinearLayoutManager(userBaseActivity, LinearLayoutManager.VERTICAL, false)
        val adapter = TextbookAdapter(userBaseActivity, textbooks) {
            openTextbook(it)
        }
        moreRecycleView.adapter = adapter
        // Nested scrolling is turned off, so this list scrolls with its parent instead of on its
        // own.
        moreRecycleView.isNestedScrollingEnabled = false
        adapter.notifyDataSetChanged()
    }

    fun <T> showLoadingWhile(action: Observable<T>): Observable<T> {
        // The spinner is turned on when this is called, not when subscribed. doFinally turns it
        // off after success, error or dispose.
        swipeRefreshLayout.isRefreshing = true
        return action.observeOn(AndroidSchedulers.mainThread()).doFinally {
            swipeRefreshLayout.isRefreshing = false
        }
    }

    private fun openTextbook(textbook: Textbook) {
        // The bucket bundles clazz, schoolbook and textbook into intent extras through
        // bucketPairs, so both fields must be non-null here.
        val bucket = userBaseActivity.bucketManager.createBucket()
        bucket.put("clazz", this.clazz!!)
        bucket.put("schoolbook", this.schoolbook!!)
        bucket.put("textbook", textbook)

        // lookupBy picks the screen. "unit", "unit_text" and "grouping" have their own activities,
        // and any other value, including null, opens the courseware view.
        if (textbook.lookupBy == "unit") {
            startActivity(userBaseActivity.intentFor<TextbookByUnitActivity>(*bucket.bucketPairs))
        } else if (textbook.lookupBy == "unit_text") {
            startActivity(userBaseActivity.intentFor<TextbookByUnitTextActivity>(*bucket.bucketPairs))
        } else if (textbook.lookupBy == "grouping") {
            startActivity(userBaseActivity.intentFor<TextbookByGroupingActivity>(*bucket.bucketPairs))
        } else {
            startActivity(userBaseActivity.intentFor<TextbookByCoursewareActivity>(*bucket.bucketPairs))
        }
    }

    fun openSchoolbook() {
        // Without a teachership there is no class context, so only a message is shown.
        if (teachership == null) {
            userBaseActivity.showMessage("教师未加入班级")
            return
        }

        val intent = Intent(userBaseActivity, SchoolbookV3Activity::class.java)
        intent.putExtra("schoolbook", schoolbook)
        // subjectId is added only when a schoolbook is known; the picker answers with RESULT_OK,
        // which onActivityResult handles.
        schoolbook?.let { intent.putExtra("subjectId", it.subjectId) }
        startActivityForResult(intent, 0)
    }

}

/*
 * Shows one subject's schoolbook and its textbooks for self-study. onRefresh resolves the
 * schoolbook and then loads its textbooks, splitting them into recommended and other lists. It
 * uses the schoolbook already held, or else fetches one through the cached id or the student's
 * grade. A picker result replaces the schoolbook, caches its id under a per-subject key and
 * refreshes. The schoolbook field is the shared state: once set, later refreshes reuse it and
 * reload only the textbooks.
 */
package com.ll100.leaf.ui.student_study

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.annotation.VersionTag
import com.ll100.bang_english.R
import com.ll100.leaf.account.CourseSubject
import com.ll100.leaf.account.Schoolbook
import com.ll100.leaf.account.Textbook
import com.ll100.leaf.api.request.StudentMySchoolbookRequest
import com.ll100.leaf.api.request.StudentSubjectSchoolbookListRequest
import com.ll100.leaf.api.request.TextbookListRequest2
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model.Grade
import com.ll100.leaf.ui.common.courseware.SchoolbookV3Activity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.jetbrains.anko.intentFor

/**
 * Self-study of one subject: the student's schoolbook for the subject (changeable through the
 * schoolbook picker) and its textbooks, recommended ones first. A textbook opens the screen that
 * matches its lookupBy.
 */
@VersionTag(R.layout.activity_student_study)
class StudentStudyActivity : AccountActivity(), SwipeRefreshLayout.OnRefreshListener {
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.student_study_swipe_layout)
    val schoolbookNameTextView: TextView by bindView(R.id.student_study_schoolbook_name)
    val changeSchoolbookTextView: TextView by bindView(R.id.student_study_change_schoolbook)
    val recommendLayout: LinearLayout by bindView(R.id.student_study_recommend_layout)
    val recommendRecycleView: RecyclerView by bindView(R.id.student_study_recommend_recycle)
    val moreLayout: LinearLayout by bindView(R.id.student_study_more_layout)
    val moreRecycleView: RecyclerView by bindView(R.id.student_study_more_recycle)

    /**
     * Set at the start of onReady. Every request and the cache key use its id.
     */
    lateinit var subject: CourseSubject
    /**
     * Null until a schoolbook is resolved or picked. It is assigned as soon as the schoolbook is
     * known, before its textbooks load, so a textbook failure still leaves it set.
     */
    var schoolbook: Schoolbook? = null

    override fun onReady(savedInstanceState: Bundle?) {
        super.onReady(savedInstanceState)
        // The subject picked on the study tab is required.
        subject = intent.getSerializableExtra("subject3") as CourseSubject
        setToolbarTitle(subject.name)

        changeSchoolbookTextView.setOnClickListener { changeSchoolbook() }
        swipeRefreshLayout.setOnRefreshListener(this)
        // post runs the first load after the view is attached. isRefreshing is set by hand because
        // the spinner is turned on here rather than by a swipe, and onRefresh is called directly.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The schoolbook picker answers RESULT_OK with the chosen schoolbook.
        if (resultCode == Activity.RESULT_OK && data != null) {
            schoolbook = data.getSerializableExtra("schoolbook") as Schoolbook
            // Kept per subject in the session's selected-schoolbook cache, so reopening the subject shows it again.
            session.selectedSchoolbookIdsCache.putValue(subjectCacheKey(), schoolbook!!.id)
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    private fun changeSchoolbook() {
        // The current schoolbook, which may be null, and the subject id go to the picker, with
        // request code 0.
        startActivityForResult(intentFor<SchoolbookV3Activity>("schoolbook" to schoolbook, "subjectId" to subject.id), 0)
    }

    /**
     * Example: subject id 12 gives the key "SUBJECT-12".
     */
    private fun subjectCacheKey() = "SUBJECT-${subject.id}"

    /**
     * The student's own schoolbook is fetched only while none is chosen; a chosen one is kept. When
     * the student has none yet (the request fails), the schoolbook picker opens.
     */
    override fun onRefresh() {
        // Example: after the picker has set a schoolbook, a swipe skips fetchSchoolbook and
        // reloads only the textbooks.
        val schoolbookSource = schoolbook?.let { Observable.just(it) } ?: fetchSchoolbook()
        schoolbookSource.flatMap { schoolbook ->
            this.schoolbook = schoolbook
            fetchTextbooks(schoolbook)
        }
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { swipeRefreshLayout.isRefreshing = false }
            .subscribe({ textbooks ->
                schoolbookNameTextView.text = schoolbook!!.fullname
                showTextbooks(textbooks)
            }, {
                // While no schoolbook is held, any failure opens the picker instead of showing an
                // error. Once one is set, errors are shown. A failure in the textbook request
                // after a fetch falls in the second case, because the field was already assigned.
                if (schoolbook == null) changeSchoolbook() else showError(it)
            })
    }

    /**
     * Uses one of two paths. If this subject has a cached id, its schoolbook list is fetched and
     * the entry with that id is taken. If the id is no longer in the list, first throws
     * NoSuchElementException, and onRefresh then opens the picker because no schoolbook is held.
     * Without a cached id, the student's own schoolbook for a grade is requested.
     */
    private fun fetchSchoolbook(): Observable<Schoolbook> {
        // A schoolbook chosen earlier for this subject is looked up among the subject's schoolbooks.
        session.selectedSchoolbookIdsCache.memory?.get(subjectCacheKey())?.let { id ->
            return request(StudentSubjectSchoolbookListRequest().apply {
                prepare()
                setSubject(subject.id)
            }).map { books -> books.first { it.id == id } }
        }
        // The account is needed only on this path.
        val account = requireStudent()
        // Same grade fallback as the subject list: primary class, primary grade, then the default.
        val gradeCode = account.studentExtra!!.primaryClazz?.gradeCode ?: account.primaryGrade?.code ?: Grade.defaultGradeCode()
        return request(StudentMySchoolbookRequest().apply {
            setPath()
            setGrade(gradeCode)
            setSubject(subject.id)
        })
    }

    /**
     * Uses the schoolbook passed in, not the field.
     */
    private fun fetchTextbooks(schoolbook: Schoolbook): Observable<ArrayList<Textbook>> {
        return request(TextbookListRequest2().apply {
            initEndpoint()
            setSchoolbookId(schoolbook.id)
        })
    }

    private fun showTextbooks(textbooks: List<Textbook>) {
        // The two filters split the same list, so each textbook lands in exactly one list and
        // keeps its original order.
        val recommended = textbooks.filter { it.isRecommend() }
        val others = textbooks.filter { !it.isRecommend() }

        // A section with no textbooks is hidden entirely.
        recommendLayout.visibility = if (recommended.isEmpty()) View.GONE else View.VISIBLE
        // Recommended textbooks scroll horizontally. The others use a vertical list.
        recommendRecycleView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        recommendRecycleView.adapter = RecommendTextBookAdapter(this, recommended) { openTextbook(it) }

        moreLayout.visibility = if (others.isEmpty()) View.GONE else View.VISIBLE
        moreRecycleView.layoutManager = LinearLayoutManager(this)
        moreRecycleView.isNestedScrollingEnabled = false
        moreRecycleView.adapter = MoreTextBookAdapter(this, others) { openTextbook(it) }
    }

    /**
     * "unit" and "unit_text" textbooks open their unit screens; any other lookupBy lists the
     * coursewares by grouping.
     */
    private fun openTextbook(textbook: Textbook) {
        // The schoolbook is typed as nullable, but this method is reached only from lists that
        // showTextbooks builds after a schoolbook is set.
        val extras = arrayOf<Pair<String, Any?>>("textbook" to textbook, "schoolbook" to schoolbook)
        // Example: "unit_text" opens TextbookByUnitTextActivity. Any value other than the two
        // strings opens the grouping screen.
        val intent = when (textbook.lookupBy) {
            "unit" -> intentFor<TextbookByUnitActivity>(*extras)
            "unit_text" -> intentFor<TextbookByUnitTextActivity>(*extras)
            else -> intentFor<TextbookByGroupingActivity>(*extras)
        }
        startActivity(intent)
    }
}

/*
 * Lists subjects with per-subject progress in a pull-to-refresh list. setup takes subjects from
 * the session cache. A pull runs loadCategories, which fetches subjects for the student's grade
 * instead. Both paths refill subjects before requesting progress, because fetchCategories reads
 * that list to build its request. Each path then refills categories and rebuilds the adapter on
 * the main thread.
 */
package com.ll100.leaf.ui.student_errorbag

import android.graphics.Color
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.annotation.VersionTag
import kotterknife.bindView
import com.ll100.leaf.client.CategoryListRequest
import com.ll100.leaf.client.SubjectsByGrade
import com.ll100.leaf.model.Grade
import com.ll100.leaf.model.Subject
import com.ll100.leaf.model.SubjectProgress
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.bang_english.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

@VersionTag(R.layout.fragment_student_error_bag)
class ErrorbagSubjectFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {
  private val title by bindView<TextView>(R.id.toolbar_title)
  val subjectRecycleView by bindView<RecyclerView>(R.id.subject_recycle)
  val swipeRefreshLayout by bindView<SwipeRefreshLayout>(R.id.swipe_layout)

  var subjects = mutableListOf<Subject>()
  var categories = mutableListOf<SubjectProgress>()

  override fun setup() {
    super.setup()
    rootView?.setBackgroundColor(Color.parseColor("#8F8F8F"))
    val singleSubjects = loadSubjectsFromCache()
    // flatMap starts the progress request only after subjects arrive, so subjects is already
    // filled when fetchCategories reads it.
    singleSubjects.flatMap {
      subjects.clear()
      subjects.addAll(it)

      fetchCategories()
    }
        .observeOn(AndroidSchedulers.mainThread())
        .doFinally { swipeRefreshLayout.isRefreshing = false }
        .subscribe({
          categories.clear()
          categories.addAll(it)
          updateAdapter()
        }, { baseActivity.showError(it) })

    // The listener is attached after the first load has started, so pulls go through onRefresh to
    // loadCategories.
    swipeRefreshLayout.setOnRefreshListener(this)
  }

  fun loadCategories() {
    val account = baseActivity.requireAccount()
    // Requires a student account; the !! throws when studentExtra is null.
    val studentExtra = account.studentExtra!!
    // Grade of the primary class, else the account's primary grade, else the default grade
    val gradeCode = studentExtra.primaryClazz?.gradeCode ?: account.primaryGrade?.code
    // Grade falls back to Grade.defaultGradeCode() when neither class nor account has a grade.
    val single = fetchSubjects(gradeCode ?: Grade.defaultGradeCode())
    single.flatMap {
      subjects.clear()
      subjects.addAll(it)
      fetchCategories()
    }
        .observeOn(AndroidSchedulers.mainThread())
        .doFinally { swipeRefreshLayout.isRefreshing = false }
        .subscribe({
          categories.clear()
          categories.addAll(it)
          updateAdapter()
        }, { baseActivity.showError(it) })
  }

  fun loadSubjectsFromCache(): Observable<ArrayList<Subject>> {
    return baseActivity.session.subjectsCache.getOrRequestDefault()
  }

  fun fetchSubjects(gradeCode: String): Observable<ArrayList<Subject>> {
    val r = SubjectsByGrade()
    r.prepare()
    r.setGrade(gradeCode)
    return baseActivity.request(r)
  }

  fun fetchCategories(): Observable<ArrayList<SubjectProgress>> {
    val r = CategoryListRequest().apply {
      prepare()
      // Passes the live subjects list, which the caller has just refilled.
      setSubjects(subjects)
    }
    return baseActivity.request(r)
  }

  private fun updateAdapter() {
    // Each update builds a fresh adapter from the current subjects and categories and sets a new
    // layout manager.
    val adapter = SubjectAdapter(subjects, baseActivity, categories)
    subjectRecycleView.adapter = adapter
    subjectRecycleView.layoutManager = LinearLayoutManager(baseActivity)
  }

  override fun onRefresh() {
    loadCategories()
  }

}

/*
 * Builds the teacher cart screen, where toolbar spinners pick a subject and an owner and a
 * CartListFragment for that choice fills the content area. setupViews zips the subject and grade
 * loads; once both arrive, the grade list is rebuilt with an extra leading entry and the owner
 * spinner is wired. Picking an owner, or a different subject, replaces the child fragment using
 * the shared tabIndex, grades and subject fields. A floating button shows how many question ids
 * are stored and opens the question list for the current subject.
 */
package com.ll100.leaf.ui.teacher_cart

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.annotation.VersionTag
import com.ll100.bang_english.R
import com.ll100.leaf.model.Grade
import com.ll100.leaf.model.Subject
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.widget.FloatingDraggableActionCounterButton
import com.ll100.leaf.ui.common.widget.RepeatSelectedSpinner
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import kotterknife.bindView

@VersionTag(R.layout.fragment_teacher_cart)
class TeacherCartFragment : BaseFragment() {

  val toolbarSubjectTextView: TextView by bindView(R.id.toolbar_cart_subject_tv)
  val toolbarSubjectSpinner: RepeatSelectedSpinner by bindView(R.id.toolbar_cart_subject)
  val cartOwnerSpinner: RepeatSelectedSpinner by bindView(R.id.toolbar_cart_schoolbook)
  val actionButton: FloatingDraggableActionCounterButton by bindView(R.id.teacher_cart_publish_float)

  /**
   * Owner spinner position, reused when the subject spinner rebuilds the child fragment so the
   * owner choice is kept.
   */
  var tabIndex: Int = 0
  lateinit var fragment: CartListFragment
  /**
   * Null until observeSubjects fills it; later emissions do not overwrite it, so a reload keeps
   * the user's pick.
   */
  var subject: Subject? = null
  val grades: MutableList<Grade> = mutableListOf()

  private fun resetGrades(grades: ArrayList<Grade>) {
    // The leading entry stands for all grades, so grades always has one more item than the loaded
    // list.
    val allGrade = Grade("全部", "grade00")
    this.grades.clear()
    this.grades.add(allGrade)
    this.grades.addAll(grades)
  }

  fun loadGrades(): Observable<ArrayList<Grade>> {
    return userBaseActivity.session.gradesCache.getOrRequestDefault()
  }

  fun observeSubjects(): Observable<Unit> {
    return userBaseActivity.session.subjectsCache.getOrRequestDefault()
      .observeOn(AndroidSchedulers.mainThread())
      .map {
        if (subject == null) {
          // first throws if no subject matches the primary teachership's subject id, which fails
          // the zipped stream and reaches showError.
          subject = it.first {
            it.id == userProfile.teacherExtra!!.primaryTeachership?.subjectId
          }
        }

        // With one subject the spinner is hidden and the name is shown as plain text.
        if (it.size > 1) {
          toolbarSubjectTextView.visibility = View.GONE
          toolbarSubjectSpinner.visibility = View.VISIBLE

          val subjectAdapter = ArrayAdapter(
            userBaseActivity,
            R.layout.spinner_common_item,
            it.map { it.name }.toList()
          )

          toolbarSubjectSpinner.adapter = subjectAdapter
          subjectAdapter.setDropDownViewResource(R.layout.spinner_workathon_list_item)
          // Preselects the current subject, which on a first load is the one matching the primary
          // teachership.
          toolbarSubjectSpinner.setSelection(
            it.indexOf(subject!!)
          )

          toolbarSubjectSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Skips the callback caused by the initial selection
            private var first = true

            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
              if (first) {
                first = false
              } else {
                // A later pick swaps in a new child built from the current tabIndex and grades.
                subject = it[position]
                fragment = CartListFragment.newInstance(tabIndex, grades, subject!!)
                val ft = fragmentManager!!.beginTransaction()
                ft.replace(R.id.teacher_cart_fragment_layout, fragment)
                ft.commit()
              }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
          }

        } else {
          toolbarSubjectTextView.visibility = View.VISIBLE
          toolbarSubjectSpinner.visibility = View.GONE
          toolbarSubjectTextView.text = subject!!.name
        }
      }
  }

  override fun setupViews() {
    // zip waits for one emission from each source, and its string result is discarded because only
    // resetGrades matters; the owner spinner is wired only after both arrive, since its listener
    // needs subject set and grades filled.
    Observable.zip(
      observeSubjects(),
      loadGrades(),
      BiFunction<Unit, ArrayList<Grade>, String> { _, grades ->
        resetGrades(grades)
        return@BiFunction ""
      }
    )
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe({
        val schoolbookAdapter = ArrayAdapter(
          userBaseActivity,
          R.layout.spinner_common_item,
          arrayOf("我的课件", "学校课件")
        )

        cartOwnerSpinner.adapter = schoolbookAdapter
        schoolbookAdapter.setDropDownViewResource(R.layout.spinner_workathon_list_item)
        // Index 0 matches the initial tabIndex.
        cartOwnerSpinner.setSelection(0)

        cartOwnerSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
          override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // tabIndex is the list position: 0 for the first owner entry, 1 for the second.
            tabIndex = position

            // subject was already set in observeSubjects, because zip emits only after that source
            // has emitted.
            fragment = CartListFragment.newInstance(tabIndex, grades, subject!!)
            val fm = fragmentManager!!
            val ft = fm.beginTransaction()
            ft.replace(R.id.teacher_cart_fragment_layout, fragment)
            ft.commit()
          }

          override fun onNothingSelected(parent: AdapterView<*>?) {
          }
        }

      }, {
        // Errors from either source, including a subject that cannot be matched, end up here.
        userBaseActivity.showError(it)
      })

    // If no id set is stored, the counter shows 0.
    actionButton.setCount(userBaseActivity.session.selectedCartQuestionIdsPref.get()?.size ?: 0)
    actionButton.backgroundTintList = ContextCompat.getColorStateList(userBaseActivity, R.color.teacher_theme)
    actionButton.setOnClickListener {
      // subject goes in as the "subject" extra and is still null if the button is tapped before
      // subjects load.
      startActivityForResult(
        org.jetbrains.anko.internals.AnkoInternals.createIntent(
          userBaseActivity,
          CartQuestionListActivity::class.java,
          arrayOf("subject" to subject)
        ),
        CartQuestionListActivity.finishRequestCode
      )
    }
  }
}

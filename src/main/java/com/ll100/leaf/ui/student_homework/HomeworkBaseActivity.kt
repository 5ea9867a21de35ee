/*
 * Base activity for student homework screens. onReady reads the student account, the homework and
 * the workathon from the intent and builds the status helper. requestHomeworkPapers then uses the
 * homework id to fetch its papers. The lateinit fields throw if they are read before onReady has
 * run.
 */
package com.ll100.leaf.ui.student_homework

import android.os.Bundle
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.account.Courseware2
import com.ll100.leaf.account.HomeworkPaper
import com.ll100.leaf.account.HomeworkPaperHolder
import com.ll100.leaf.account.UserProfile
import com.ll100.leaf.account.Workathon
import com.ll100.leaf.api.request.StudentHomeworkPaperRequest
import io.reactivex.Observable
import timber.log.Timber

open class HomeworkBaseActivity : AccountActivity(), HomeworkHost {
  override lateinit var account: UserProfile

  open lateinit var homework: Courseware2
  override var homeworkPaper: HomeworkPaper? = null
  open lateinit var workathon: Workathon

  protected lateinit var helper: HomeworkStatusHelper

  fun requestHomeworkPapers(): Observable<HomeworkPaperHolder> {
    return request(StudentHomeworkPaperRequest().apply {
      initEndpoint()
      // homeworkId is set after the endpoint, so setting the endpoint cannot overwrite it.
      setHomeworkId(homework.id)
    })
  }

  override fun onReady(savedInstanceState: Bundle?) {
    super.onReady(savedInstanceState)

    account = requireStudent()
    // Both extras are cast to non-null types, so a missing or mismatched extra throws here rather
    // than leaving the field unset.
    homework = intent.getSerializableExtra("homework3") as Courseware2
    workathon = intent.getSerializableExtra("workathon3") as Workathon
    helper = HomeworkStatusHelper(this)
    Timber.d("Homework: %s", homework.id)
  }
}

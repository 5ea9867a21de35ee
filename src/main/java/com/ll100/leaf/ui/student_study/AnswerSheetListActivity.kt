/*
 * Shows the past attempts at one test paper within one schoolbook and lets the user pick one to
 * return to the caller. Both objects arrive as serializable intent extras, and the list request is
 * filtered by them. The response is bound to the recycler view on the main thread. Choosing a row
 * sends that attempt back in the result and closes the screen.
 */
package com.ll100.leaf.ui.student_study

import android.content.Intent
import android.os.Bundle

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.annotation.VersionTag

import com.ll100.bang_english.R
import com.ll100.leaf.account.Schoolbook
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.SchoolbookAnswerSheetListRequest
import com.ll100.leaf.model.Paper
import com.ll100.leaf.model.PaperAttempt

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer

import kotterknife.bindView

@VersionTag(R.layout.activity_answer_sheet_history)
class AnswerSheetListActivity : AccountActivity() {
  val recycleView by bindView<RecyclerView>(R.id.answer_sheet_history_recycle)

  lateinit var testPaper: Paper
  lateinit var schoolbook: Schoolbook

  override fun onReady(savedInstanceState: Bundle?) {
    super.onReady(savedInstanceState)

    // Both extras are required: a missing bundle throws on the non-null assertion, and a missing
    // or wrong-typed value fails the cast.
    testPaper = intent.extras!!.getSerializable("testPaper") as Paper
    schoolbook = intent.extras!!.getSerializable("schoolbook") as Schoolbook

    setToolbarTitle(testPaper.name)

    val answerSheetRequest = SchoolbookAnswerSheetListRequest()
    answerSheetRequest.prepare()
    answerSheetRequest.withSchoolbook(schoolbook.id)
    answerSheetRequest.withTestPaperId(testPaper)
    // Results move to the main thread before any view is touched; on error, showError runs and no
    // adapter is set.
    request(answerSheetRequest)
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(object : Consumer<ArrayList<PaperAttempt>> {
        override fun accept(answerSheets: ArrayList<PaperAttempt>) {
          recycleView.adapter = AnswerSheetHistoryAdapter(answerSheets, testPaper, this@AnswerSheetListActivity) {
            val intent = Intent()
            intent.putExtra("answerSheet", it)
            // The chosen attempt travels under the answerSheet key, with
            // TestPaperActivity.listRequestCode passed as the result code.
            setResult(TestPaperActivity.listRequestCode, intent)
            finish()
          }

          recycleView.layoutManager = LinearLayoutManager(this@AnswerSheetListActivity)
        }
      }, Consumer<Throwable> { showError(it) })
  }
}

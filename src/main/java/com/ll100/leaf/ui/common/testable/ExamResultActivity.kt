/*
 * Shows the graded result of an exam: onReady reads the exam, textbook and elapsed time from the
 * launching intent, then a pull-to-refresh cycle fetches the exam detail and showResult renders
 * it. showResult fills the summary texts and builds answer-sheet pages into a
 * StatisticsViewFactory adapter, whose item clicks open ExamPageActivity at that entry. It also
 * wires two actions: one deletes the correctly answered questions from the errorbag for this
 * textbook, and one requests the next quiz and replaces this screen. Each successful fetch
 * overwrites exam, so later actions use the latest server copy.
 */
package com.ll100.leaf.ui.common.testable

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.annotation.VersionTag
import com.ll100.bang_english.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.ErrorbagRecordDeletion
import com.ll100.leaf.client.ExamDetail
import com.ll100.leaf.client.ExamNextQuizRequest
import com.ll100.leaf.d.placeholder.ReminderPlaceholder
import com.ll100.leaf.model.Exercise
import com.ll100.leaf.model.ProcessState
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.ui.common.widget.TableViewLinearLayout
import com.ll100.leaf.utils.DateFormatter
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.intentFor
import java.util.ArrayList
import java.util.HashMap

@VersionTag(R.layout.activity_errorbag_redo_result)
class ExamResultActivity : AccountActivity(), SwipeRefreshLayout.OnRefreshListener {
  /**
   * Starts as the exam from the intent and is replaced by each fetched ExamDetail result; the
   * exam!! calls below rely on onReady having set it first.
   */
  private var exam: Exercise? = null
  private lateinit var schoolbook: Textbook
  /**
   * Read with getLong, so a missing extra reads as 0; showResult formats it with
   * DateFormatter.formatDuration.
   */
  private var time: Long? = null
  lateinit var recycleAdapter: StatisticsViewFactory

  val recyclerView: RecyclerView by bindView(R.id.recycler)
  val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.activity_errorbag_redo_result_swipe)
  val stateView: AnswerSheetStatusView by bindView(R.id.activity_errorbag_redo_result_state)
  val titleTextView: TextView by bindView(R.id.activity_errorbag_redo_result_title)
  val detailTextView: TextView by bindView(R.id.activity_errorbag_redo_result_detail)
  val timeTextView: TextView by bindView(R.id.activity_errorbag_redo_result_time)
  val countTextView: TextView by bindView(R.id.activity_errorbag_redo_result_question_count)
  val removeButton: Button by bindView(R.id.activity_errorbag_redo_result_button)
  val nextButton: Button by bindView(R.id.activity_errorbag_next_result_button)
  val remainTextView: TextView by bindView(R.id.activity_errorbag_remain_text_view)
  val errorbagContinueLayout: TableViewLinearLayout by bindView(R.id.errorbag_continue_answer_layout)


  /**
   * Each extra is cast without checks, so the launching intent must carry exam, pages and
   * schoolbook as Serializable values or this throws.
   */
  override fun onReady(savedInstanceState: Bundle?) {
    val extras = intent.extras!!
    exam = extras.getSerializable("exam") as Exercise
    val pages = extras.getSerializable("pages") as ArrayList<Page>
    schoolbook = extras.getSerializable("schoolbook") as Textbook
    time = extras.getLong("time")
    setupToolbar()
    setToolbarTitle("批改")
    startRefresh()
    swipeRefreshLayout.setOnRefreshListener(this)
  }

  private fun startRefresh() {
    // Posting defers the first fetch until the layout is attached; onRefresh is called directly
    // because setting isRefreshing in code does not fire the listener.
    swipeRefreshLayout.post {
      swipeRefreshLayout.isRefreshing = true
      onRefresh()
    }
  }

  override fun onRefresh() {
    fetchExamResult()
  }

  /**
   * doFinally hides the spinner after both success and error, and on success the fetched exam
   * replaces the field before rendering.
   */
  private fun fetchExamResult() {
    request(ExamDetail().apply {
      prepare()
      setExam(this@ExamResultActivity.exam!!)
    }).observeOn(AndroidSchedulers.mainThread())
      .doFinally { swipeRefreshLayout.isRefreshing = false }
      .subscribe({ exam = it; showResult() }, { showError(it) })
  }

  /**
   * Runs only after the server deletion succeeds; it posts a ReminderPlaceholder event to
   * subscribers and stops further taps on the button.
   */
  private fun removeFromErrorbag() {
    EventBus.getDefault().post(ReminderPlaceholder())
    removeButton.isClickable = false
    removeButton.text = "已移除"
  }

  /**
   * Requests the next quiz for this exam while a progress dialog is up; on success the new exam
   * opens in ExamPageActivity and this activity finishes.
   */
  private fun createRetest() {
    showProgress("正在创建新试卷...")
    request(ExamNextQuizRequest().apply {
      initEndpoint()
      setExam(this@ExamResultActivity.exam!!)
    }).observeOn(AndroidSchedulers.mainThread())
      .subscribe({
        val params = arrayOf<Pair<String, Any?>>("schoolbook" to schoolbook,
          "exam" to it,
          "testing" to true,
          "previewFragmentClass" to TestableExamFragment::class.java)
        val bundle = Bundle()
        // Only non-null values are copied into the bundle, and the non-null assertion below relies
        // on that check.
        for (param in params) {
          if (param.second != null) {
            bundle.putAll(bundleOf(param.first to param.second!!))
          }
        }
        // showResult reads this same extra back from the intent when the new screen is later
        // shown.
        bundle.putBoolean("intentInBottomOutBottom", true)
        startActivity(intentFor<ExamPageActivity>().putExtras(bundle))
        // Slides the new page in from the bottom and gives this activity no exit animation.
        overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)
        dismissDialog()
        finish()
      }, { showError(it) })
  }

  fun showResult() {
    // For example, remainRecordsCount 3 shows the count 3 in the prompt and lets the next button
    // create a retest; a count of 0 hides the whole continue section.
    if (exam!!.remainRecordsCount > 0) {
      remainTextView.text = "你还有${exam!!.remainRecordsCount}题没做, 是否继续答题?"
      nextButton.setOnClickListener {
        createRetest()
      }
    } else {
      errorbagContinueLayout.visibility = View.GONE
    }

    val testing = intent.getBooleanExtra("intentInBottomOutBottom", false)

    val questions = exam!!.questions()
    val inputToquestions = HashMap<Long, Long>()
    for (q in questions) {
      for (input in q.inputs) {
        inputToquestions[input.id] = q.id
      }
    }

    val answerInputs = exam!!.answerInputs
    val inputIdtoAnswers = answerInputs.associateByTo(HashMap()) { it.questionInputId }

    // Pages come from the exam's testPaperEntries; the adapter shows them in FINISHED mode with
    // the exam's answer inputs, and a click sends the entry id to ExamPageActivity with the exam,
    // its interpretation and the schoolbook.
    val pageComposer = AnswerSheetEntryBuilder(true).apply { process(exam!!.testPaperEntries) }
    val pages = pageComposer.buildPages()

    recycleAdapter = StatisticsViewFactory(pages, { id ->
      val intent = Intent(this, ExamPageActivity::class.java)
      intent.putExtra("exam", exam)
      intent.putExtra("interpretation", exam!!.interpretation)
      intent.putExtra("entryId", id)
      intent.putExtra("schoolbook", schoolbook)
      startActivity(intent)
    }, ArrayList(), TestableMode.FINISHED, ArrayList(), answerInputs)
    recyclerView.layoutManager = LinearLayoutManager(this)
    recyclerView.adapter = recycleAdapter

    val allQuestionIds = exam!!.questions().map { it.id }
    val wrongQuestionIds = exam!!.collectedQuestionIds()
    // Right answers are all question ids minus the collected ones; for example, ids 1..5 with
    // collected {2, 4} give [1, 3, 5]. subtract returns a set, so a repeated id counts once.
    val rightQuestionIds = allQuestionIds.subtract(wrongQuestionIds).toList()
    // The deletion runs only after confirmation in a dialog that cannot be cancelled, and the
    // negative button only dismisses it.
    removeButton.setOnClickListener {
      val builder = AlertDialog.Builder(this)
      builder.setCancelable(false)
      builder.setMessage("确定要将错题移出错题袋吗?")
      builder.setPositiveButton("确定") { dialog, which ->
        request(ErrorbagRecordDeletion().apply {
          initEndpoint()
          setSchoolbook(this@ExamResultActivity.schoolbook)
          setQuestionIds(rightQuestionIds)
        }).observeOn(AndroidSchedulers.mainThread())
          .subscribe({
            removeFromErrorbag()
          }, {
            showError(it)
          })
      }
      builder.setNegativeButton("取消") { dialog, _ -> }
      showAlertDialog(builder)
    }
    countTextView.text = "题目数: ${questions.size}"
    titleTextView.text = exam!!.headingTitle
    timeTextView.text = "用时: ${DateFormatter.formatDuration(time!!)}"
    // Html.fromHtml shows the two counts in a different colour from the grey text around them.
    detailTextView.text = Html.fromHtml("<font color=#A2A2A2>您做对了 </font> <font color=#02B2CC>${rightQuestionIds.size}</font><font color=#A2A2A2> 题, 做错了</font><font color=#02B2CC>${wrongQuestionIds.size}</font><font color=#A2A2A2> 题</font>")
    // The status view is hidden only when the state is processed.
    if (exam!!.state == ProcessState.processed) {
      stateView.visibility = View.GONE
    } else {
      stateView.visibility = View.VISIBLE
    }
  }
}

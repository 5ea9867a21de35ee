/*
 * Shows an exam's pages inside the homework-answer screen, reading the Exercise from the intent
 * extra "exam". Outside testing mode, the paper entries are shown at once and the presenter is
 * seeded with the exam's saved answers. In testing mode, a reactive chain first waits until the
 * exam is no longer being created, then shows the paper on the main thread. onInitViews must set
 * exam before createPresenter reads it.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.client.ExamDetail
import com.ll100.leaf.client.RetryLaterException
import com.ll100.leaf.model.AnswerSheetItem
import com.ll100.leaf.model.Exercise
import com.ll100.leaf.model.PaperElement
import com.ll100.leaf.model.ProcessState
import com.ll100.leaf.model.UserInput
import com.ll100.leaf.utils.update
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import java.util.concurrent.TimeUnit

class ExamPageActivity : HomeworkAnswerActivity() {

  lateinit var exam: Exercise

  override fun onInitViews() {
    // A null extra throws here.
    exam = getSerializableExtra2<Exercise>("exam")!!

    if (!testing) {
      initPageViewList(exam.testPaperEntries, mutableListOf())
    } else {
      generatePaper(exam)
    }
    setToolbarTitle(exam.headingTitle)
  }


  // region 生成试卷
  private fun generatePaper(exam: Exercise) {
    showProgress("正在生成题目...")
    // An exam not in creating state passes the filter, and take(1) then ends the chain before the
    // 10-second wait or the server request. Otherwise the chain waits 10 seconds, then polls the
    // exam detail until it stops being created.
    Observable
      .just(exam)
      .filter(NotCreatingPredicate)
      .concatWith(
        Observable.empty<Exercise>().delaySubscription(10L, TimeUnit.SECONDS)
      )
      .concatWith(
        request(ExamDetail().apply { prepare(); setExam(exam) })
          .flatMap(ExamStateMapper)
          .retryWhen(RetryWhenHandler)
      )
      .take(1)
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(object : Consumer<Exercise> {
        override fun accept(result: Exercise) {
          // The intent then carries the fetched exam instead of the one first passed in.
          intent.putExtra("exam", result)

          initPageViewList(result.testPaperEntries, mutableListOf())
          mixpanelTracker.track("学生开始错题练习", schoolbook!!, exam)
        }
      }, object : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
          showError(throwable)
        }
      })
  }

  private object NotCreatingPredicate : Predicate<Exercise> {
    override fun test(exam: Exercise): Boolean {
      return exam.state != ProcessState.creating
    }
  }

  private object ExamStateMapper : Function<Exercise, Observable<Exercise>> {
    override fun apply(exam: Exercise): Observable<Exercise> {
      // Turning the creating state into a RetryLaterException hands it to RetryWhenHandler, which
      // retries the request.
      if (exam.state == ProcessState.creating) {
        return Observable.error<Exercise>(RetryLaterException("试卷尚未生成"))
      } else {
        return Observable.just(exam)
      }
    }
  }

  // Retries 5 seconds after each RetryLaterException and gives up on the tenth one
  private object RetryWhenHandler : Function<Observable<Throwable>, ObservableSource<*>> {
    override fun apply(errors: Observable<Throwable>): Observable<Int> {
      // Each error is delayed or rethrown, scan collects the RetryLaterExceptions seen so far, and
      // the limiter turns the list size into a retry signal or a final error.
      return errors
        .flatMap(RetryDelayMapper)
        .scan(ArrayList(), ErrorAccumulator)
        .flatMap(RetryAttemptLimiter)
    }

    private object RetryDelayMapper : Function<Throwable, Observable<RetryLaterException>> {
      override fun apply(error: Throwable): Observable<RetryLaterException> {
        if (error is RetryLaterException) {
          return Observable.just(error).delay(5, TimeUnit.SECONDS)
        }
        // Any other error ends the stream at once with no retry.
        return Observable.error(error)
      }
    }

    private object ErrorAccumulator : BiFunction<ArrayList<Throwable>, RetryLaterException, ArrayList<Throwable>> {
      override fun apply(list: ArrayList<Throwable>, error: RetryLaterException): ArrayList<Throwable> {
        // add returns a Boolean, so let hands back the same list, which is mutated rather than
        // copied.
        return list.add(error).let { list }
      }
    }

    private object RetryAttemptLimiter : Function<ArrayList<Throwable>, Observable<Int>> {
      override fun apply(times: ArrayList<Throwable>): Observable<Int> {
        // After the ninth RetryLaterException the list holds 9 and a retry follows. After the
        // tenth it holds 10, and that exception reaches showError.
        if (times.size < 10) {
          return Observable.just(1)
        }
        return Observable.error(times.lastOrNull())
      }

    }
  }
  // endregion

  override fun createPresenter(entries: List<PaperElement>, revisionItems: List<AnswerSheetItem>) {
    super.createPresenter(entries, revisionItems)

    if (!testing) {
      val answerInputs = exam.answerInputs
      // Answers are keyed by questionInputId.
      val userInputs = HashMap<Long, UserInput>()
      for (input in answerInputs) {
        userInputs.update(input.questionInputId, input)
      }
      presenter.userInputs = userInputs
      // The session is built before the presenter receives it. A null interpretation leaves the
      // session null.
      interpretation?.build()

      presenter.session = interpretation
      presenter.inputEnabled = true
      presenter.pagingEnabled = true
      presenter.autoAdvance = true
    }
  }

}

/*
 * Shows per-question statistics for one homework. It reads the homework, students and paper from
 * its arguments, then fetches the answer sheets. It folds every sheet's inputs into a status map
 * and a score map, both keyed by question id and then by sheet id. The adapter holds those same
 * two map objects, so each reload refills them in place before the rebuilt pages and the new sheet
 * list are pushed to it. Tapping a question opens a per-student state screen, and pull-to-refresh
 * repeats the load.
 */
package com.ll100.leaf.ui.teacher_homework

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.annotation.VersionTag
import com.ll100.bang_english.R
import com.ll100.leaf.client.AnswerSheetListRequest
import com.ll100.leaf.model.CoursewareSelection as Homework
import com.ll100.leaf.model.InputStatus
import com.ll100.leaf.model.PaperAttempt
import com.ll100.leaf.model.SuiteCatalog
import com.ll100.leaf.model.Paper as TestPaper
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.testable.AnswerSheetEntryBuilder
import com.ll100.leaf.ui.common.testable.PageComposer
import com.ll100.leaf.utils.ScoreUtils
import com.ll100.leaf.account.Courseware2
import com.ll100.leaf.account.WorkathonStudent as Workathoner
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.apache.commons.math3.fraction.BigFraction
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.intentFor
import java.io.Serializable
import java.util.HashMap

@VersionTag(R.layout.fragment_homework_detail)
class HomeworkDetailFragment2 : BaseFragment() {
	lateinit var homework2: Homework
	lateinit var homework: Courseware2
	var workathoners: List<Workathoner> = ArrayList()
	private var workathonerCount = 0
	lateinit var testPaper: TestPaper
	var answerSheets: ArrayList<PaperAttempt> = ArrayList()
	lateinit var recycleAdapter: WorkathonStatisticsAdapter
	val recyclerView: RecyclerView by bindView(R.id.recycler)
	val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_container)
	/**
	 * Only assigned inside a successful load, and read by the question click handler.
	 */
	lateinit var suiteRepo: SuiteCatalog

	/**
	 * The outer key is the question id and the inner key is the answer sheet id. The adapter
	 * receives these exact instances, so they are cleared and refilled rather than replaced.
	 */
	private var questionStatuses: MutableMap<Long, MutableMap<Long, InputStatus>> = HashMap()
	private var questionScores: MutableMap<Long, MutableMap<Long, BigFraction>> = HashMap()

	override fun setupViews() {
		// These keys must match the ones written by newInstance, and each cast assumes the type
		// that was put there.
		homework = arguments!!.getSerializable("homework") as Courseware2
		workathoners = arguments!!.getSerializable("workathoners") as MutableList<Workathoner>
		workathonerCount = workathoners.count()
		testPaper = arguments!!.getSerializable("testPaper") as TestPaper
		homework2 = arguments!!.getSerializable("homework2") as Homework
		swipeRefreshLayout.setOnRefreshListener { loadHomework() }
		loadHomework()
		recycleAdapter = WorkathonStatisticsAdapter(
			ArrayList(),
			questionStatuses,
			questionScores,
			workathonerCount,
			answerSheets,
			{
				// A question without a suite id is looked up with -1.
				val suite = suiteRepo.id.find(it.question!!.suiteId ?: -1L)
				startActivityForResult(userBaseActivity.intentFor<WorkathonersQuestionStateActivity>(
					"workathoners" to workathoners as Serializable,
					"homework" to homework2,
					"questionEntry" to it,
					"questionSuite" to suite,
					"testPaper" to testPaper
				), HomeworkMainActivity.code)
			}
		)
		recyclerView.layoutManager = LinearLayoutManager(activity)
		recyclerView.adapter = recycleAdapter
	}

	fun loadHomework() {
		createHomeworkRequest()
			.observeOn(AndroidSchedulers.mainThread())
			.doFinally { swipeRefreshLayout.isRefreshing = false }
			.subscribe({
				// The adapter still holds the list it was built with, so the new list is handed to
				// it through updateAnswerSheets below.
				answerSheets = it
				computeStatistics()
				// Page entries and the suite lookup are rebuilt from the paper on every successful
				// load, not only on the first.
				val cachedAnswerSheetEntry: PageComposer = AnswerSheetEntryBuilder(true)
				cachedAnswerSheetEntry.process(testPaper.entries)
				val pageEntries = cachedAnswerSheetEntry.buildPages()
				suiteRepo = cachedAnswerSheetEntry.suites
				recycleAdapter.updatePages(pageEntries)
				recycleAdapter.updateAnswerSheets(answerSheets)
			}, { throwable ->
				userBaseActivity.showError(throwable)
			})
	}

	/**
	 * Clears and recomputes everything on each load, so no result from an earlier response is
	 * kept.
	 */
	private fun computeStatistics() {
		questionStatuses.clear()
		questionScores.clear()
		answerSheets.forEach { answerSheet ->
			answerSheet.userInputs!!.forEach { userInput ->
				questionStatuses.getOrPut(userInput.questionId, { HashMap() })
				// currentVal is null on a sheet's first input for a question, so any status is
				// taken then. For example, inputs correct then wrong leave wrong, and once pending
				// is stored nothing replaces it.
				val currentVal = questionStatuses[userInput.questionId]!![answerSheet.id]
				// A sheet's status only moves towards the front of the order pending, wrong, correct
				arrayListOf(InputStatus.pending, InputStatus.wrong, InputStatus.correct).takeWhile { it != currentVal }.filter { userInput.status == it }.forEach { questionStatuses[userInput.questionId]!![answerSheet.id] = it }

				// Scores of all of one sheet's inputs for one question are summed, with a null
				// score counting as zero. For example, inputs scored 1 and null give 1.
				val questionScoresOfSheets = questionScores.getOrPut(userInput.questionId, { HashMap() })
				val userScore = questionScoresOfSheets.get(answerSheet.id) ?: BigFraction.ZERO
				val extraScore = userInput.score ?: BigFraction.ZERO
				questionScoresOfSheets.put(answerSheet.id, ScoreUtils.add(userScore, extraScore))
			}
		}
	}

	private fun createHomeworkRequest() : Observable<ArrayList<PaperAttempt>> {
		val request = AnswerSheetListRequest().apply {                                                                                            //创建 AnswerSheetListRequest 用来携带参数
			prepare()
			withHomework(homework.id)
		}
		return userBaseActivity.request(request)                                                                               // 调用请求方法
	}

	companion object {
		    fun newInstance(
			      homework: Courseware2,
			      workathoners: List<Workathoner>,
			      testPaper: TestPaper,
			      homework2: Homework
		      ): HomeworkDetailFragment2 {
			val fragment = HomeworkDetailFragment2()
			// The list is cast to Serializable so the bundle accepts it, and setupViews reads
			// these keys back.
			fragment.arguments = bundleOf(
				"workathoners" to workathoners as Serializable,
				"homework" to homework,
				"testPaper" to testPaper,
				"homework2" to homework2
			)
			return fragment
		}
	}
}

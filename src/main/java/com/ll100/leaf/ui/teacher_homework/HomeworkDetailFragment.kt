/*
 * Shows a teacher the details of one assigned homework and lets them allow students to see its
 * correct answers. newInstance packs the homework objects into the fragment arguments, and
 * setupViews unpacks them under the same keys before any view is filled. setupViews then fills the
 * assigner, class, remark, dates, completion count and score. renderDetails draws the fields that
 * come from homework2. It runs once during setup and again after the allow request returns a new
 * CoursewareSelection.
 */
package com.ll100.leaf.ui.teacher_homework

import android.widget.LinearLayout
import android.widget.TextView
import app.annotation.VersionTag
import com.ll100.bang_english.R
import com.ll100.leaf.client.AllowDisplayCorrectRequest
import com.ll100.leaf.model.CoursewareSelection
import com.ll100.leaf.model.Paper
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.utils.DateFormatter
import com.ll100.leaf.account.Courseware2
import com.ll100.leaf.account.HomeworkPaper
import com.ll100.leaf.account.Workathon
import com.ll100.leaf.account.WorkathonStudent
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.jetbrains.anko.bundleOf
import java.io.Serializable

@VersionTag(R.layout.fragment_teacher_homework_detail)
class HomeworkDetailFragment: BaseFragment() {

	companion object Factory {
		/**
		 * The keys here must match those read back in setupViews. Both lists are cast to
		 * Serializable so the bundle can hold them, and testPaper may be null.
		 */
		fun newInstance(homework: Courseware2, workathon: Workathon, homeworkPapers: List<HomeworkPaper>, workathoners: List<WorkathonStudent>, testPaper: Paper?, homework2:CoursewareSelection): HomeworkDetailFragment {
			val fragment = HomeworkDetailFragment()
			fragment.arguments = bundleOf(
					"homeworkPapers" to homeworkPapers as Serializable,
					"workathoners" to workathoners as Serializable,
					"workathon" to workathon,
					"homework"  to homework,
					"testPaper" to testPaper,
					"homework2" to homework2
			)
			return fragment
		}
	}

	lateinit var homework: Courseware2
	lateinit var workathon: Workathon
	/**
	 * This is replaced by the server response after answers are allowed, so renderDetails always
	 * reads the latest value.
	 */
	lateinit var homework2:CoursewareSelection
	private var testPaper: Paper? = null
	private var workathoners: MutableList<WorkathonStudent> = mutableListOf()
	private var homeworkPapers: MutableList<HomeworkPaper> = mutableListOf()

	val assignerNameTextView: TextView by bindView(R.id.homework_detail_assigner_name)
	val clazzFullnameTextView: TextView by bindView(R.id.homework_detail_clazz_fullname)
	val publishedOnTextView: TextView by bindView(R.id.homework_detail_published_on)
	val deadlineOnTextView: TextView by bindView(R.id.homework_detail_deadline_on)
	val remarkTextView: TextView by bindView(R.id.homework_detail_remark)
	val volumeNameTextView: TextView by bindView(R.id.homework_detail_series_volume_name)
	val textbookSeriesTextView: TextView by bindView(R.id.homework_detail_textbook_series)
	val totalScoreTextView: TextView by bindView(R.id.homework_detail_total_score)
	val spentTimeTextView: TextView by bindView(R.id.homework_detail_spent_time)
	val coursewareCodeTextView: TextView by bindView(R.id.homework_detail_courseware_code)
	val accessAnswerTextView: TextView by bindView(R.id.access_answer_text)
	val allowDisplayButton: TextView by bindView(R.id.homework_detail_allow_display_button)
	val allowDisplayLayout: LinearLayout by bindView(R.id.allow_display_layout)
	override fun setupViews() {
		homework = arguments!!.getSerializable("homework") as Courseware2
		homework2 = arguments!!.getSerializable("homework2") as CoursewareSelection
		workathon = arguments!!.getSerializable("workathon") as Workathon
		// The unchecked cast gives back the lists stored in newInstance, typed as MutableList.
		workathoners = arguments!!.getSerializable("workathoners") as MutableList<WorkathonStudent>
		homeworkPapers = arguments!!.getSerializable("homeworkPapers") as MutableList<HomeworkPaper>
		testPaper = arguments!!.getSerializable("testPaper") as Paper?

		assignerNameTextView.text = workathon.assignerName
		clazzFullnameTextView.text = workathon.clazz.fullname

		// A null remark and an empty remark both show the same fixed placeholder text.
		if (workathon.remark.isNullOrEmpty()) {
			remarkTextView.text = "无"
		}else {
			remarkTextView.text = workathon.remark
		}
		publishedOnTextView.text = DateFormatter.formatDate(workathon.publishedAt, DateFormatter.getDateTimePattern())

		// With no deadline, the same placeholder as the empty remark is shown. A present deadline
		// uses formatDateChina, while the published date uses formatDate.
		if (workathon.deadlineAt != null) {
			deadlineOnTextView.text = DateFormatter.formatDateChina(workathon.deadlineAt!!, DateFormatter.getDateTimePattern())
		} else {
			deadlineOnTextView.text = "无"
		}
			renderDetails()
		// The denominator is the number of students, not papers. For example, 3 finished papers
		// and 7 workathoners show "3/7".
		var spentCount = 0
		for (homeworkPaper in homeworkPapers) {
			if (homeworkPaper.isFinished) spentCount += 1
		}

		spentTimeTextView.text = "$spentCount/${workathoners.count()}"

		// For a test paper, testPaper must be non-null or the !! throws. For other homework the
		// score is fixed at 100 and the allow-answer section is hidden.
		if (homework.isTestPaper()) {
			totalScoreTextView.text = testPaper!!.totalScore
		} else {
			totalScoreTextView.text = "100"
			allowDisplayLayout.visibility = android.view.View.GONE
		}


		// Each time the confirmation emits, the request is sent and its result is observed on the
		// main thread, because the handlers touch views. On success the button is hidden and the
		// returned selection is stored and re-rendered. On failure the error is shown.
		allowDisplayButton.setOnClickListener {
			baseActivity.confirm("是否允许查看答案", "学生立即可以查看正确答案, 允许后无法取消", "允许", "取消").subscribe {
				fetchHomework()
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe({
							allowDisplayButton.visibility = android.view.View.GONE
							homework2 = it
							renderDetails()
						}, {
							baseActivity.showError(it)
						})
			}
		}
	}

	/**
	 * The button shows only while correct answers are not yet allowed. Once they are allowed, the
	 * button is hidden and the answer text is set to a fixed label.
	 */
	private fun renderDetails(){
		volumeNameTextView.text = homework2.schoolbook.fullname
		textbookSeriesTextView.text = homework2.textbookSeries
		coursewareCodeTextView.text = homework2.courseware.code
		if (!homework2.allowDisplayCorrect)
			allowDisplayButton.visibility = android.view.View.VISIBLE
		else{
			allowDisplayButton.visibility = android.view.View.GONE
			accessAnswerTextView.text = "已允许"
			}
	}
	// Sends the request that lets students see the correct answers of this homework
	private fun fetchHomework(): Observable<CoursewareSelection> {
		var localRequest = AllowDisplayCorrectRequest()
		// The endpoint is set before the homework id is added.
		localRequest.initEndpoint()
		// The id comes from homework, not from homework2.
		localRequest.withHomework(homework.id)
		// Subscribing and choosing the thread are left to the caller.
		return baseActivity.request(localRequest)
	}

}

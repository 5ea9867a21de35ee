/*
 * Shows a teacher the students of one homework assignment in a two-column grid, with a spinner
 * that re-sorts them and switches what each cell displays. newInstance packs the data into a
 * bundle, and initArgumentsAndViews unpacks it before wiring the spinner, the grid adapter and
 * pull-to-refresh, since sorting needs both the comparators and the adapter. Each student's
 * homework paper is indexed by workathoner id, and the comparators look up scores, finish state
 * and accuracy in that map. Tapping a cell opens a test paper, repeat-text or speech-text screen
 * depending on the courseware type.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Intent
import android.text.Html
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.annotation.VersionTag
import com.ll100.bang_english.R
import com.ll100.leaf.base.BucketManager
import com.ll100.leaf.client.HomeworkPaperAnswerSheetRequest
import com.ll100.leaf.model.CoursewareSelection
import com.ll100.leaf.model.Paper
import com.ll100.leaf.model.PaperAttempt
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.testable.TestPaperPageActivity
import com.ll100.leaf.ui.common.widget.ExpandableGridView
import com.ll100.leaf.utils.ComparatorChain
import com.ll100.leaf.utils.ScoreFormatter
import com.ll100.leaf.utils.ScreenUtils
import com.ll100.leaf.account.Courseware2
import com.ll100.leaf.account.CoursewareStandard
import com.ll100.leaf.account.HomeworkPaper
import com.ll100.leaf.account.Workathon
import com.ll100.leaf.account.WorkathonStudent
import com.xw.repo.VectorCompatTextView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import java.io.Serializable
import java.math.BigDecimal
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.LinkedList
import kotterknife.bindView
import org.jetbrains.anko.dip

@VersionTag(R.layout.fragment_homework_info)
class HomeworkInfoFragment : BaseFragment(), AdapterView.OnItemSelectedListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * The four labels are the spinner entries and also the keys of sortComparators, so
     * sortWorkathoners can map the selected text back to both a comparator and a display mode.
     */
    companion object {
        private val sortByAccuracyLabel = "按正确率排序"
        private val sortByScoreLabel = "按分数排序"
        private val sortByNameLabel = "按姓名排序"
        private val sortByRankLabel = "按等级排序"

        /**
         * The lists are cast to Serializable so bundleOf can store them, and testPaper may be
         * null; initArgumentsAndViews reads the same keys back, so renaming a key here means
         * renaming it there too.
         */
        fun newInstance(homework: Courseware2, workathon: Workathon, homeworkPapers: List<HomeworkPaper>, workathoners: List<WorkathonStudent>, testPaper: Paper?, homework2: CoursewareSelection): HomeworkInfoFragment {
            val fragment = HomeworkInfoFragment()
            fragment.arguments = org.jetbrains.anko.bundleOf(
                    "homeworkPapers" to homeworkPapers as Serializable,
                    "workathoners" to workathoners as Serializable,
                    "workathon" to workathon,
                    "homework" to homework,
                    "testPaper" to testPaper,
                    "homework2" to homework2
            )
            return fragment
        }

    }

    /**
     * This list is passed to the grid adapter and is reordered in place by sortWorkathoners.
     */
    private var workathoners: MutableList<WorkathonStudent> = ArrayList()
    var homeworkPapers: List<HomeworkPaper> = ArrayList()
    lateinit var homework2: CoursewareSelection
    lateinit var homework: Courseware2
    lateinit var workathon: Workathon
    lateinit var workathonersGridAdapter: WorkathonerGridAdapter
    private var testPaper: Paper? = null

    /**
     * Filled by refreshWorkathoners and read by every score, finish and accuracy comparator. A
     * missing entry means the student has no paper.
     */
    val homeworkPapersByWorkathonerId = HashMap<Long, HomeworkPaper>()
    /**
     * A LinkedHashMap keeps insertion order, so the spinner lists the labels in the order
     * setupSortSpinner adds them, and the first one is selected initially.
     */
    private val sortComparators: LinkedHashMap<String, Comparator<WorkathonStudent>> = LinkedHashMap()
    /**
     * Filled by updateRanks and handed to the grid adapter at construction.
     */
    private val rankByWorkathonerId = HashMap<Long, Int>()

    val workathonerGridView: ExpandableGridView by bindView(R.id.workathon_workathoner_grid_view)
    val sortWorkathonerSpinner: Spinner by bindView(R.id.sort_workathoner_spinner)
    val homeworkSwipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.homework_swipe_refresh_layout)
    val scoreRuleTextView: VectorCompatTextView by bindView(R.id.score_ruler_dialog_text)

    /**
     * The order matters: the spinner must have its comparators and the grid adapter must exist
     * before refreshWorkathoners calls sortWorkathoners, which reads the selected item and the
     * adapter.
     */
    override fun initArgumentsAndViews() {
        homework = arguments!!.getSerializable("homework") as Courseware2
        workathon = arguments!!.getSerializable("workathon") as Workathon
        workathoners = arguments!!.getSerializable("workathoners") as MutableList<WorkathonStudent>
        homeworkPapers = arguments!!.getSerializable("homeworkPapers") as MutableList<HomeworkPaper>
        // The safe cast leaves testPaper null when the bundle held none.
        testPaper = arguments!!.getSerializable("testPaper") as? Paper
        homework2 = arguments!!.getSerializable("homework2") as CoursewareSelection

        setupSortSpinner()
        setupWorkathonersGrid()
        refreshWorkathoners()
        homeworkSwipeRefreshLayout.setOnRefreshListener(this)

        scoreRuleTextView.setOnClickListener {
            showScoreRuleDialog()
        }
    }

    /**
     * The host must be a HomeworkMainActivity, or this cast throws.
     */
    override fun onRefresh() {
        (activity as HomeworkMainActivity).reload()
    }

    private fun setupSortSpinner() {
        // The accuracy and score labels get the same chain: finished students first, then higher
        // score, then name, with the comparators passed in that order.
        sortComparators[sortByAccuracyLabel] = ComparatorChain(FinishedAtComparator(), ReverseScoreComparator(), NameComparator())
        sortComparators[sortByScoreLabel] = ComparatorChain(FinishedAtComparator(), ReverseScoreComparator(), NameComparator())
        sortComparators[sortByNameLabel] = ComparatorChain(NameComparator())
        // Rank sorting is only offered for rank based courseware standards
        if (homework.coursewareStandard == CoursewareStandard.shanghai_rank || homework.coursewareStandard == CoursewareStandard.rank) {
            sortComparators[sortByRankLabel] = ComparatorChain(FinishedAtComparator(), AccuracyComparator(), NameComparator())
        }
        // The adapter gets a copy of the key set as a list, so each label's position matches the
        // insertion order.
        val sortAdapter = ArrayAdapter(userBaseActivity, R.layout.spinner_gray_item, LinkedList(sortComparators.keys))
        sortAdapter.setDropDownViewResource(R.layout.spinner_checked_item)
        sortWorkathonerSpinner.adapter = sortAdapter
        sortWorkathonerSpinner.onItemSelectedListener = this
        // The drop-down is the screen width minus 20dp; on a 1080 px screen at density 3 that is
        // 1080 - 60 = 1020 px.
        sortWorkathonerSpinner.dropDownWidth = ScreenUtils.getScreenWidth(userBaseActivity) - userBaseActivity.dip(20)
    }

    private fun setupWorkathonersGrid() {
        val coursewareStandard = homework.coursewareStandard
        // With no test paper, the total score falls back to 100.
        val totalScore = BigDecimal(testPaper?.totalScore ?: "100")
        workathonersGridAdapter = WorkathonerGridAdapter(workathoners, userBaseActivity, homeworkPapers, coursewareStandard, totalScore, rankByWorkathonerId, fun(homeworkPaper: HomeworkPaper) {
            // Only the first matching courseware type is acted on. A type that matches none of the
            // three does nothing on tap.
            if (homework.isTestPaper()) {
                openTestPaper(homeworkPaper)
                return
            } else if (homework.isRepeatText()) {
                val intent = Intent(userBaseActivity, RepeatTextActivity::class.java)
                intent.putExtra("homeworkPaper", homeworkPaper)
                intent.putExtra("homework2", homework2)
                intent.putExtra("workathon", workathon)
                intent.putExtra("homework", homework)
                startActivity(intent)
            } else if (homework.isSpeechText()) {
                val intent = Intent(userBaseActivity, SpeechTextActivity::class.java)
                intent.putExtra("homeworkPaper", homeworkPaper)
                intent.putExtra("homework2", homework2)
                intent.putExtra("workathon", workathon)
                intent.putExtra("homework", homework)
                startActivity(intent)
            }
        })
        workathonerGridView.adapter = workathonersGridAdapter
        workathonerGridView.numColumns = 2
    }

    private fun showScoreRuleDialog() {
        val dialog = AlertDialog.Builder(userBaseActivity).create()
        val inflater = userBaseActivity.layoutInflater
        // The shanghai_rank standard gets its own layout. Every other standard uses the generic
        // one, whose A+ and B+ labels are rendered with a small superscript plus through HTML.
        if (homework.coursewareStandard === CoursewareStandard.shanghai_rank) {
            val dialogView = inflater.inflate(R.layout.sh_ruler_dialog, null)
            val dismissButton = dialogView.findViewById<Button>(R.id.score_ruler_dismiss)
            dismissButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    dialog.dismiss()
                }
            })
            dialog.setView(dialogView)
        } else {
            val dialogView = inflater.inflate(R.layout.ruler_dialog, null)
            val dismissButton = dialogView.findViewById<Button>(R.id.score_ruler_dismiss)
            val aPlusTextView = dialogView.findViewById<TextView>(R.id.a_plus_text)
            aPlusTextView.text = Html.fromHtml("A" + "<small><sup>+</sup></small>")
            val bPlusTextView = dialogView.findViewById<TextView>(R.id.b_plus_text)
            bPlusTextView.text = Html.fromHtml("B" + "<small><sup>+</sup></small>")
            dismissButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    dialog.dismiss()
                }
            })
            dialog.setView(dialogView)
        }
        // With cancel disabled, the dismiss button is the only way to close the dialog.
        dialog.setCancelable(false)
        dialog.show()
        // Dialog takes 80% of the screen width
        val windowParams = dialog.window!!.attributes
        // The window attributes are changed after show(). On a 1080 px wide screen this gives 864
        // px.
        windowParams.width = (ScreenUtils.getScreenWidth(userBaseActivity).toDouble() * 0.8).toInt()
        dialog.window!!.attributes = windowParams
    }

    /**
     * This sets the adapter's display mode from the selected label, then reorders the shared list
     * with that label's comparator and redraws the grid.
     */
    private fun sortWorkathoners() {
        val sort = sortWorkathonerSpinner.selectedItem.toString()
        when (sort) {
            sortByScoreLabel -> workathonersGridAdapter.setDisplayMode("score")
            sortByRankLabel -> workathonersGridAdapter.setDisplayMode("rank")
            sortByAccuracyLabel -> workathonersGridAdapter.setDisplayMode("percent")
            sortByNameLabel -> workathonersGridAdapter.setDisplayMode("name")
            else -> workathonersGridAdapter.setDisplayMode("")
        }
        // A rank sort on the rank label still orders by finish state, then AccuracyComparator,
        // then name.
        Collections.sort(workathoners, sortComparators[sort])
        workathonersGridAdapter.notifyDataSetChanged()
    }

    // Ranks are the 1-based positions in the accuracy sort order
    private fun updateRanks() {
        // The map is cleared first so that no rank from an earlier list survives.
        rankByWorkathonerId.clear()
        // A copy is sorted so that the order shown in the grid stays untouched. For example, A
        // finished with 90, B finished with 70 and C unfinished get ranks 1, 2 and 3.
        val workathonersCopy = ArrayList<WorkathonStudent>()
        workathonersCopy.addAll(workathoners)
        Collections.sort(workathonersCopy, sortComparators[sortByAccuracyLabel])
        var rank = 0
        for (record in workathonersCopy) {
            rank++
            rankByWorkathonerId[record.id] = rank
        }
        workathonersGridAdapter.notifyDataSetChanged()
    }

    private fun openTestPaper(homeworkPaper: HomeworkPaper) {
        // The progress dialog is closed in doFinally, which runs on success and on error alike.
        userBaseActivity.showProgress("获取数据中...")
        // The paper travels to the next screen through a bucket, and only the bucket id goes into
        // the intent. testPaper must be non-null here, which holds when the courseware is a test
        // paper.
        val paperBucket = userBaseActivity.bucketManager.createBucket()
        paperBucket.put("testPaper", testPaper!!)
        fetchAnswerSheet(homeworkPaper)
                .doFinally(Action { userBaseActivity.dismissDialog() })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<PaperAttempt> { it ->
                    val intent = Intent(userBaseActivity, TestPaperPageActivity::class.java)
                    intent.putExtra("answerSheet", it)
                    intent.putExtra("interpretation", it!!.interpretation)
                    intent.putExtra("homeworkPaper", homeworkPaper)
                    intent.putExtra("homework3", this.homework)
                    intent.putExtra(BucketManager.bucketKeyName, paperBucket.bucketId)
                    startActivity(intent)
                }, Consumer<Throwable> { it ->
                    userBaseActivity.showError(it)
                })

    }

    /**
     * Builds an answer-sheet request for the paper's id and hands it to the activity, which
     * returns an Observable of the attempt.
     */
    private fun fetchAnswerSheet(homeworkPaper: HomeworkPaper): Observable<PaperAttempt> {
        val request = HomeworkPaperAnswerSheetRequest()
        request.prepare()
        request.withHomeworkPaper(homeworkPaper.id)
        return userBaseActivity.request(request)
    }

    /**
     * Entries are overwritten but never removed, so if two papers share a workathonerId, the later
     * one in the list wins. The adapter's records and total score are refreshed before re-sorting.
     */
    fun refreshWorkathoners() {
        for (record in homeworkPapers) {
            homeworkPapersByWorkathonerId[record.workathonerId] = record
        }
        workathonersGridAdapter.setWorkathonerRecords(homeworkPapers)
        workathonersGridAdapter.setTotalScore(BigDecimal(testPaper?.totalScore ?: "100"))
        sortWorkathoners()
    }

    /**
     * Each selection re-sorts the grid and recomputes ranks. Ranks are filled only through this
     * callback.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        sortWorkathoners()
        updateRanks()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }

    inner class NameComparator : Comparator<WorkathonStudent> {

        override fun compare(w1: WorkathonStudent, w2: WorkathonStudent): Int {
            // Names are compared with String.compareTo, which orders by character code and is
            // case-sensitive.
            return w1.student.name.compareTo(w2.student.name)
        }

    }

    // Missing records or scores sort as -1
    inner class ScoreComparator : Comparator<WorkathonStudent> {

        /**
         * Ascending by score; with scores 80 and 95 this returns a negative value.
         */
        override fun compare(w1: WorkathonStudent, w2: WorkathonStudent): Int {
            val record1 = homeworkPapersByWorkathonerId.get(w1.id)
            val record2 = homeworkPapersByWorkathonerId.get(w2.id)
            val score1: BigDecimal = record1?.score ?: BigDecimal("-1")
            val score2: BigDecimal = record2?.score ?: BigDecimal("-1")
            return score1.compareTo(score2)
        }

    }

    inner class ReverseScoreComparator : Comparator<WorkathonStudent> {

        override fun compare(w1: WorkathonStudent, w2: WorkathonStudent): Int {
            // The arguments are swapped so that higher scores come first. Scores 80, 95 and a
            // missing paper sort as 95, 80, missing, because a missing paper counts as -1.
            return ScoreComparator().compare(w2, w1)
        }

    }

    // Finished workathoners come first
    inner class FinishedAtComparator : Comparator<WorkathonStudent> {

        override fun compare(w1: WorkathonStudent, w2: WorkathonStudent): Int {
            val record1 = homeworkPapersByWorkathonerId.get(w1.id)
            val record2 = homeworkPapersByWorkathonerId.get(w2.id)
            val finishedAt1 = if (record1 != null && record1.finishedAt != null) 1 else 0
            val finishedAt2 = if (record2 != null && record2.finishedAt != null) 1 else 0
            // The arguments are compared in reverse order, so a finished paper, which maps to 1,
            // sorts before an unfinished or missing one, which maps to 0.
            return finishedAt2.compareTo(finishedAt1)
        }

    }

    inner class AccuracyComparator : Comparator<WorkathonStudent> {

        override fun compare(w1: WorkathonStudent, w2: WorkathonStudent): Int {
            val record1 = homeworkPapersByWorkathonerId[w1.id]
            val record2 = homeworkPapersByWorkathonerId[w2.id]
            // The keys are compared as strings in ascending order, so a key starting with "A"
            // sorts before one starting with "B".
            return buildAccuracySortKey(record1).compareTo(buildAccuracySortKey(record2))
        }

        // Grade letter followed by its level, "0" when there is no level
        fun buildAccuracySortKey(record: HomeworkPaper?): String {
            // A student with no paper or no accuracy is graded with an accuracy of -1.
            val accuracy = record?.accuracy ?: BigDecimal(-1)
            val (letter, level) = ScoreFormatter.gradeOf(accuracy, homework.coursewareStandard)
            return letter + (level ?: "0")
        }

    }
}

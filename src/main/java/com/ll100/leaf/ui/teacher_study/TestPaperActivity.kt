/*
 * Loads the test paper detail for the courseware and enables the preview button only once it
 * arrives. openPaper starts TestPaperPageActivity in testing mode with the paper in a fresh
 * bucket. onActivityResult acts only on the student homework screen's result code: it shows the
 * score, then opens the same page activity again with the answer sheet and its interpretation.
 */
package com.ll100.leaf.ui.teacher_study

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import app.annotation.VersionTag
import com.ll100.bang_english.R
import com.ll100.leaf.account.Courseware
import com.ll100.leaf.account.Schoolbook
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.TestPaperDetail
import com.ll100.leaf.model.Paper
import com.ll100.leaf.model.PaperAttempt
import com.ll100.leaf.ui.common.testable.PaperPreviewFragment
import com.ll100.leaf.ui.common.testable.TestPaperPageActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.jetbrains.anko.intentFor

/**
 * Teacher preview of a test paper courseware (bucket "courseware"): loads the paper, shows its size
 * and score, and lets the teacher try it in TestPaperPageActivity; the graded attempt comes back
 * with its score and opens with the answers and explanations.
 */
@VersionTag(R.layout.activity_teacher_test_paper)
class TestPaperActivity : AccountActivity() {
    val nameTextView: TextView by bindView(R.id.test_paper_name)
    val infoTextView: TextView by bindView(R.id.test_paper_info)
    val previewButton: Button by bindView(R.id.test_paper_preview)

    lateinit var courseware: Courseware
    lateinit var schoolbook: Schoolbook
    var testPaper: Paper? = null

    override fun onReady(savedInstanceState: Bundle?) {
        super.onReady(savedInstanceState)

        courseware = bucket.get<Any>("courseware") as Courseware
        schoolbook = bucket.get<Any>("schoolbook") as Schoolbook
        setToolbarTitle(courseware.name)
        nameTextView.text = courseware.name
        // The button stays disabled until the paper loads; openPaper still returns early while
        // testPaper is null.
        previewButton.isEnabled = false
        previewButton.setOnClickListener { openPaper() }

        showProgress("正在加载数据")
        request(TestPaperDetail().apply {
            initEndpoint()
            // The courseware id is sent as the test paper id.
            setTestPaperId(courseware.id)
        }).observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate { dismissDialog() }
                .subscribe({ paper ->
                    this.testPaper = paper
                    // For example, 20 questions worth 100 in total shows "20题 (100分)".
                    infoTextView.text = "${paper.questionsCount}题 (${paper.totalScore}分)"
                    previewButton.isEnabled = true
                }, { showError(it) })
    }

    /**
     * The paper travels in a new bucket; PaperPreviewFragment submits the teacher's answers.
     */
    private fun openPaper() {
        val paper = testPaper ?: return
        val bucket = bucketManager.createBucket()
        // The paper goes through the bucket rather than as its own extra; bucketPairs adds the
        // bucket's keys to the intent.
        bucket.put("testPaper", paper)
        // Request code 0 is used; onActivityResult checks only the result code, not this value.
        startActivityForResult(intentFor<TestPaperPageActivity>(
                "testing" to true,
                "schoolbook" to schoolbook.toV2Schoolbook(),
                "previewFragmentClass" to PaperPreviewFragment::class.java,
                *bucket.bucketPairs
        ), 0)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other result code, including a cancelled attempt, is ignored.
        if (resultCode != com.ll100.leaf.ui.student_homework.TestPaperActivity.getCode()) return

        val answerSheet = data!!.getSerializableExtra("answerSheet") as PaperAttempt
        // toPlainString writes the numbers without exponent notation, for example "得分 85.5 / 100".
        infoTextView.text = "得分 ${answerSheet.score.toPlainString()} / ${answerSheet.totalScore.toPlainString()}"
        val bucket = bucketManager.createBucket()
        // A second bucket for the review launch, again holding the paper loaded earlier.
        bucket.put("testPaper", testPaper!!)
        // Started without asking for a result, so nothing comes back here from the review.
        startActivity(intentFor<TestPaperPageActivity>(
                "answerSheet" to answerSheet,
                "interpretation" to answerSheet.interpretation,
                "schoolbook" to schoolbook.toV2Schoolbook(),
                *bucket.bucketPairs
        ))
    }
}

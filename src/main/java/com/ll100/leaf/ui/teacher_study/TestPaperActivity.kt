package com.ll100.leaf.ui.teacher_study

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import app.annotation.VersionTag
import com.ll100.bang_english.R
import com.ll100.leaf.account.Courseware
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.TestPaperDetail
import com.ll100.leaf.client.TestPaperInterpretation
import com.ll100.leaf.model.Interpretation
import com.ll100.leaf.model.Paper
import com.ll100.leaf.model.PaperAttempt
import com.ll100.leaf.model.UserInput
import com.ll100.leaf.ui.common.testable.TestPaperPageActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.jetbrains.anko.intentFor

/**
 * Teacher preview of a test paper courseware (bucket "courseware"): loads the paper with its
 * interpretation, shows its size and score, and opens it in TestPaperPageActivity.
 */
@VersionTag(R.layout.activity_teacher_test_paper)
class TestPaperActivity : AccountActivity() {
    val nameTextView: TextView by bindView(R.id.test_paper_name)
    val infoTextView: TextView by bindView(R.id.test_paper_info)
    val previewButton: Button by bindView(R.id.test_paper_preview)

    lateinit var courseware: Courseware
    var testPaper: Paper? = null
    var interpretation: Interpretation? = null

    override fun onReady(savedInstanceState: Bundle?) {
        super.onReady(savedInstanceState)

        courseware = bucket.get<Any>("courseware") as Courseware
        setToolbarTitle(courseware.name)
        nameTextView.text = courseware.name
        previewButton.isEnabled = false
        previewButton.setOnClickListener { openPaper() }

        showProgress("正在加载数据")
        request(TestPaperDetail().apply {
            buildMultipartBodyBuilder()
            setTestPaperId(courseware.id)
        }).flatMap { paper ->
            request(TestPaperInterpretation().apply {
                withEndpoint()
                withTestPaper(paper)
            }).map { paper to it }
        }.observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate { dismissDialog() }
                .subscribe({ (paper, interpretation) ->
                    interpretation.build()
                    this.testPaper = paper
                    this.interpretation = interpretation
                    infoTextView.text = "${paper.questionsCount}题 (${paper.totalScore}分)"
                    previewButton.isEnabled = true
                }, { showError(it) })
    }

    /**
     * The paper travels in a new bucket; the answer sheet carries the interpretation and one empty
     * input per question input.
     */
    private fun openPaper() {
        val paper = testPaper ?: return
        val bucket = bucketManager.createBucket()
        bucket.put("testPaper", paper)

        val answerSheet = PaperAttempt()
        answerSheet.interpretation = interpretation
        paper.entries.filter { it.isQuestion }.forEach {
            answerSheet.userInputs.addAll(it.question!!.inputs.map { input -> UserInput(input) })
        }
        startActivity(intentFor<TestPaperPageActivity>(
                "answerSheet" to answerSheet,
                "interpretation" to interpretation,
                *bucket.bucketPairs
        ))
    }
}
